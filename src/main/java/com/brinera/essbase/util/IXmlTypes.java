package com.brinera.essbase.util;

/**
 * <code>IXmlTypes</code> stores common XML-related types.
 *
 */

public interface IXmlTypes
{

    // XML parsing

    /**
     * Parse start tag, empty document,
     * processing instruction.
     *
     */
    static final int PARSE_START    = 1;

    /**
     * Parse end tag.
     *
     */
    static final int PARSE_END      = 2;

    /**
     * Parse CDATA.
     *
     */
    static final int PARSE_CDATA    = 3;

    /**
     * Parse text.
     *
     */
    static final int PARSE_TEXT     = 4;

    /**
     * Skip document (until next start tag).
     *
     */
    static final int PARSE_SKIP     = 5;

    // SAX (Simple API for XML) operations

    /**
     * Search for substituting element.
     *
     */
    static final int SAX_SEARCH_ELEMENT     = 1;

    /**
     * Clone start element.
     *
     */
    static final int SAX_CLONE_ELEMENT      = 2;

    /**
     * Remove element, do not clone.
     *
     */
    static final int SAX_REMOVE_ELEMENT     = 3;

    /**
     * Append to end of element, clone.
     *
     */
    static final int SAX_APPEND_ELEMENT     = 4;

    /**
     * Change root, set document.
     *
     */
    static final int SAX_CHANGE_ELEMENT     = 5;

    /**
     * Store character data.
     *
     */
    static final int SAX_STORE_DATA         = 6;

    /**
     * Echo start element.
     *
     */
    static final int SAX_ECHO               = 8;

} // IXmlTypes
