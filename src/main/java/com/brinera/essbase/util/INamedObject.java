package com.brinera.essbase.util;

/**
 * <code>INamedObject</code> provides support
 * for getting objects with names.
 *
 */

public interface INamedObject
{

    /**
     * Gets the name of the object
     *
     * @return String name of the object
     */
    String getName();

} // INamedObject
