/*
 * Wraps a DOM node so toXml can render it as XML through XmlSupport.outNode.
 */
package com.brinera.essbase.util;

import org.w3c.dom.Node;

public class XmlObject
  implements IXmlObject
{
  Node m_node;

  /**
  *  constructor
  */
  public XmlObject (Node node)
  {
    super();
    m_node = node;
  }
  
  /**
  *  method required by IXmlObject interface
  */
  public String toXml (String indent)
  {
    // The indent argument is ignored; output depends only on the wrapped node.
    return XmlSupport.outNode(m_node);
  }
}
