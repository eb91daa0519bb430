package com.brinera.essbase.util;

/**
 * <code>IXmlObject</code> identifies an XML tree.
 *
 */

public interface IXmlObject
{

    /**
     * Gets the object as XML.
     *
     * @param String indentation
     * @return String formatted object
     */
    String toXml(String indent);

} // IXmlObject
