package com.brinera.essbase.util;

/**
 *
 * <code>IStorage</code> provides persistent storage. Keys and values are
 * Java objects.
 * <p>
 * The following conformance classes are provided:
 * {@linkplain com.brinera.essbase.util.DbStorage Berkeley DB storage},
 * {@linkplain com.brinera.essbase.util.MapStorage memory storage}.
 *
 */

public interface IStorage
{

    /**
     * Puts a database object into storage.
     *
     * @param Object key
     * @param Object value
     * @exception Exception
     */
    public void put(Object key, Object value) throws Exception;

    /**
     * Gets a database object from storage.
     *
     * @param Object key
     * @return Object with the specified key
     * @exception Exception
     */
    public Object get(Object key) throws Exception;

    /**
     * Deletes a database object from storage.
     *
     * @param Object key
     * @return boolean <code>true</code> if the object existed,
     *         <code>false</code> if the object did not exist
     * @exception Exception
     */
    public boolean del(Object key) throws Exception;

    /**
     * Gets next database object from storage.
     *
     * @param Object key
     * @return Object with the next key, <code>null</code> if last key
     * @exception Exception
     */
    public Object next(Object key) throws Exception;

    /**
     * Gets size of storage.
     *
     * @return number of keys, or -1 if not available
     */
    public int size();

    /**
     * Gets file name.
     *
     * @return name of the Berkeley database
     */
    public String file();

    /**
     * Gets database name.
     *
     * @return name of the (logical) database
     */
    public String database();

    /**
     * Starts computing keys.
     *
     */
    public void start();

    /**
     * Closes.
     *
     * @exception Exception
     */
    public void close() throws Exception;

} // IStorage
