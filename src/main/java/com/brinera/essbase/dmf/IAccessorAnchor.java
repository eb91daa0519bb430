package com.brinera.essbase.dmf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * IAccessorAnchor is a base interface to be implemented by
 * objects that serve as accessor and domain descriptors in the
 * dispatcher.
 */
public interface IAccessorAnchor extends ITaskObject {

  // Returns the current status information
  public String getInformation ();

  // Returns an XML representation
  public Element toXml (Document doc);

  // Returns the MDX expression
  public String getExpression ();
  
  // Sets the MDX expression
  public void setExpression (String expr);
  
  // Validates the content with respect to the specified context
  public void validate (int context) throws InvalidTaskException;

  // Imports another accessor
  public void importData (IAccessorAnchor accessor);
}
