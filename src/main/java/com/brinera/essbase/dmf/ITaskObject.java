/*
 * Common contract for task parts: accept a context code, render into a DOM Document, and validate
 * for a given context.
 */
package com.brinera.essbase.dmf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ITaskObject
{
   void setContext(int p_context);
   Element toXml(Document p_doc);
   void validate(int p_context) throws InvalidTaskException;
}
