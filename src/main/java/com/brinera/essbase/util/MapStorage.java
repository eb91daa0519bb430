package com.brinera.essbase.util;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * <code>MapStorage</code> provides storage to memory Map.
 *
 */

@SuppressWarnings("nls")
public class MapStorage implements IStorage
{

    /**
     * Constructs object.
     *
     */
    public MapStorage()
    {
        // Keys are ordered by UComparator, so next iterates in that order, and get and del find
        // keys through that comparison rather than through equals.
        m_map = new TreeMap<Object, Object>(new UComparator());
    }

    /**
     * Puts an object into storage.
     *
     * @param Object key
     * @param Object value
     * @exception Exception
     */
    public void put(Object key, Object value)
        throws Exception
    {
        // Key and value are stored as copies, so a caller's array can be changed or reused after
        // the put. Any type clone does not handle is stored as null.
        m_map.put(clone(key), clone(value));
    }

    /**
     * Gets an object from storage.
     *
     * @param Object key
     * @return Object with the specified key
     * @exception Exception
     */
    public Object get(Object key)
        throws Exception
    {
        // Lookup uses the caller's object directly; it is compared through UComparator and not
        // copied.
        return m_map.get(key);
    }

    /**
     * Deletes an object from storage.
     *
     * @param Object key
     * @return boolean <code>true</code> if the object existed,
     *         <code>false</code> if the object did not exist
     * @exception Exception
     */
    public boolean del(Object key)
        throws Exception
    {
        // A key mapped to a null value, which clone gives for unsupported types, is removed but
        // reported as absent.
        return m_map.remove(key) != null;
    }

    /**
     * Gets next object from storage.
     *
     * @param Object key object to be filled with the returned key
     * @return Object value of the next entry, <code>null</code> if last key
     * @exception Exception
     */
    @SuppressWarnings("unchecked")
    public Object next(Object key)
        throws Exception
    {
        // The iterator persists across calls; changing the map during iteration makes the next
        // call fail with ConcurrentModificationException.
        if (m_iterator == null) m_iterator = m_map.entrySet().iterator();
        if (m_iterator.hasNext())
        {
            Map.Entry<Object, Object> entry = m_iterator.next();
            // The stored key is copied into the caller's object, which must be a StringBuffer for
            // String keys or an array at least as long as the stored one.
            copy(entry.getKey(), key);
            return entry.getValue();
        }
        // At the end the iterator is dropped, so the next call starts again from the smallest key.
        m_iterator = null;
        return null;
    }

    /**
     * Gets size of storage.
     *
     * @return number of keys
     */
    public int size()
    {
        return m_map.size();
    }

    /**
     * Gets file name (unused).
     *
     * @return null, no file name
     */
    public String file()
    {
        return null;
    }

    /**
     * Gets database name (unused).
     *
     * @return null, no database name
     */
    public String database()
    {
        return null;
    }

    /**
     * Starts computing keys.
     *
     */
    public void start()
    {
        m_iterator = null;
    }

    /**
     * Closes.
     *
     * @exception Exception
     */
    public void close() throws Exception
    {
        // Any later call except start and close throws NullPointerException, because the map is
        // gone.
        m_map = null;
        m_iterator = null;
    }

    /**
     * Memory into which objects are stored.
     *
     */
    Map<Object, Object> m_map;

    /**
     * Map iterator.
     *
     */
    Iterator<Map.Entry<Object, Object>> m_iterator;

    /**
     * Clones object to be added to storage
     * <ul>
     * <li>arrays are copied (shallow copy)
     * <li>boxed numbers are re-created, strings are shared
     * <li>any other type yields <code>null</code>
     * </ul>
     *
     */
    static Object clone(Object from)
    {
        // Strings are immutable, so sharing one is the same as copying it.
        if (from instanceof String) return from;
        if (from instanceof Byte) return new Byte(((Byte)from).byteValue());
        if (from instanceof Integer) return new Integer(((Integer) from).intValue());
        if (from instanceof Double) return new Double(((Double) from).doubleValue());
        if (from instanceof byte[]) return ((byte[]) from).clone();
        if (from instanceof int[]) return ((int[]) from).clone();
        if (from instanceof double[]) return ((double[]) from).clone();
        // Object arrays are copied one level only; their elements stay shared with the caller.
        if (from instanceof Object[]) return ((Object[]) from).clone();
        return null;
    }

    /**
     * Copies an object `from' into an object `to'
     * <ul>
     * <li>arrays are copied element by element; `to' must be at least as long
     * <li>a string replaces the contents of the <code>StringBuffer</code> `to'
     * </ul>
     *
     */
    static void copy(Object from, Object to)
    {
        if (from instanceof String)
        {
            // A String key needs a StringBuffer target; any other target throws
            // ClassCastException.
            StringBuffer buff = (StringBuffer) to;
            buff.replace(0, buff.length(), (String) from);
        }
        else if (from instanceof byte[])
        {
            byte[] array = (byte[]) from;
            // The target must be at least as long as the source, or arraycopy throws
            // IndexOutOfBoundsException; extra target elements keep their old values.
            System.arraycopy(array, 0, (byte[]) to, 0, array.length);
        }
        else if (from instanceof int[])
        {
            int[] array = (int[]) from;
            System.arraycopy(array, 0, (int[]) to, 0, array.length);
        }
        else if (from instanceof double[])
        {
            double[] array = (double[]) from;
            System.arraycopy(array, 0, (double[]) to, 0, array.length);
        }
        else if (from instanceof Object[])
        {
            Object[] array = (Object[]) from;
            System.arraycopy(array, 0, (Object[]) to, 0, array.length);
        }
    }

} // MapStorage
