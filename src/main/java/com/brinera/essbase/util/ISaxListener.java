package com.brinera.essbase.util;

import org.xml.sax.Attributes;

/**
 * <code>ISaxListener</code> identifies a SAX (Simple API for XML) listener.
 *
 */

public interface ISaxListener
{

    /**
     * Element found in XML tree.
     *
     * @param String name of element
     * @param Attributes attributes, <code>null</code> if none
     * @return IXmlObject parse result
     */
    IXmlObject elementFound(String name, Attributes attributes);

} // ISaxListener
