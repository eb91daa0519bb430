package com.brinera.essbase.util;

import com.brinera.essbase.dmf.IAccessorTypes;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.dmf.StorageException;
import com.sleepycat.db.Db;
import com.sleepycat.db.DbEnv;
import com.sleepycat.db.DbException;
import com.sleepycat.db.Dbc;
import com.sleepycat.db.Dbt;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <code>DbStorage</code> provides Berkeley DB storage.
 *
 */

@SuppressWarnings("nls")
public class DbStorage implements IStorage,
                                  IAccessorTypes,
                                  IPrivateConstants
{

    /**
     * Constructs object.
     *
     * @param String unique name of the Berkeley database
     * @param String name of the (logical) database
     * @exception StorageException
     */
    public DbStorage(String file,
                     String database)
        throws StorageException
    {
        // Any Throwable, including errors from the native library, is reported as one
        // StorageException tagged "open" with the file name.
        try
        {
            DbEnv environment = DbEnvironment.getEnvironment();
            // The table handle is created inside the shared environment, so it uses that
            // environment's memory pool and concurrency locking.
            m_table = new Db(environment, 0);
            m_table.setErrorStream(System.err);
            // The file name is used as the error prefix, so native error messages written to
            // System.err name the database they came from.
            m_table.setErrorPrefix(file);
            // DB_CREATE is always passed here, so a missing file or logical database is created
            // rather than reported.
            m_table.open(null,              // transaction
                         file,
                         database,
                         1,                 // BTree access method
                         Db.DB_CREATE,
                         0644);             // octal UNIX permissions
            m_file = file;
            m_database = database;
            m_iterator = null;
            m_key = null;
            // The size starts at zero because the store is treated as new; the count then changes
            // only through put and del.
            m_size = 0;
        }
        catch (Throwable t)
        {
            throw new StorageException(t.getMessage(),
                                       "open",
                                       file);
        }
    }

    /**
     * Constructs object.
     *
     * @param String unique name of the Berkeley database
     * @param String name of the (logical) database
     * @param boolean create database on open?
     * @exception StorageException
     */
    public DbStorage(String file,
                     String database,
                     boolean create)
        throws StorageException
    {
        // Unlike the first constructor, this one catches Exception only, so Errors from the native
        // layer propagate unchanged.
        try
        {
            // The access method is recorded as BTREE because the open below always uses the BTree
            // method.
            m_access = BTREE;
            DbEnv environment = DbEnvironment.getEnvironment();
            m_table = new Db(environment, 0);
            m_table.setErrorStream(System.err);
            m_table.setErrorPrefix(file);
            // Without create the open fails if the database does not exist, and that failure
            // becomes a StorageException.
            m_table.open(null,                  // transaction
                         file,
                         database,
                         1,                     // BTree access method
                         create ? Db.DB_CREATE : 0,
                         0644);                 // octal UNIX permissions
        }
        catch (Exception e)
        {
            throw new StorageException(e.getMessage(),
                                       "open",
                                       file);
        }
        // The fields are set only after a successful open, because a failed open has already
        // thrown.
        m_file = file;
        m_database = database;
        m_iterator = null;
        m_key = null;
        // -1 means the key count is unknown: an existing database may already hold keys, so puts
        // and deletes are not counted.
        m_size = create ? 0 : -1;
    }

    /**
     * Constructs object.
     *
     * @param String unique name of the Berkeley database
     * @param String name of the (logical) database
     * @param String access method ("BTree" or "Hash")
     * @param boolean create database on open?
     * @exception StorageException
     */
    public DbStorage(String file,
                     String database,
                     String access,
                     boolean create)
        throws Exception
    {
        try
        {
            // The access string must exactly match "BTree" or "Hash" (case-sensitive); any other
            // value is rejected below.
            m_access = access;
            DbEnv environment = DbEnvironment.getEnvironment();
            m_table = new Db(environment, 0);
            m_table.setErrorStream(System.err);
            m_table.setErrorPrefix(file);
            // The numeric method argument is 1 for BTree and 2 for Hash, the same codes used by
            // the other constructors.
            if (access.equals(BTREE))
            {
                // BTree access method
                m_table.open(null,                  // transaction
                             file,
                             database,
                             1,                     // BTree access method
                             create ? Db.DB_CREATE : 0,
                             0644);                 // octal UNIX permissions
            }
            else if (access.equals(HASH))
            {
                // Hash access method
                m_table.open(null,                  // transaction
                             file,
                             database,
                             2,                     // Hash access method
                             create ? Db.DB_CREATE : 0,
                             0644);                 // octal UNIX permissions
            }
            else
            {
                // The message text comes from the "util" resource bundle in the default locale; a
                // missing bundle or key also ends up as a StorageException.
                ResourceBundle bundle = ResourceBundle.getBundle("util", Locale.getDefault());
                throw new Exception(bundle.getString("DBSTORAGE_UNKNOWN_ACCESS_METHOD"));
            }
        }
        catch (Exception e)
        {
            // The unknown-access exception thrown inside the try is caught here too and rewrapped
            // with the "open" tag.
            throw new StorageException(e.getMessage(),
                                       "open",
                                       file);
        }
        m_file = file;
        m_database = database;
        m_iterator = null;
        m_key = null;
        // As in the two-argument form, an opened (not created) database reports size -1.
        m_size = create ? 0 : -1;
    }

    /**
     * Closes.
     *
     * @exception StorageException
     */
    public void close() throws StorageException
    {
        // The cursor is closed before the table, because a Berkeley DB cursor must not outlive its
        // database handle.
        try
        {
            // The cursor field is not cleared after closing, so the handle must not be used for
            // iteration after close.
            if (m_iterator != null) m_iterator.close();
            m_key = null;
            if (m_table != null) m_table.close(0);
        }
        catch (DbException e)
        {
            throw new StorageException(e.getMessage(),
                                       "close",
                                       m_file);
        }
    }

    /**
     * Starts computing keys.
     *
     */
    public void start()
    {
        // This only drops the reference; an open cursor is abandoned, not closed, and the next
        // call to next opens a new one.
        m_iterator = null;
    }

    /**
     * Gets file name.
     *
     * @return name of the Berkeley database
     */
    public String file()
    {
        return m_file;
    }

    /**
     * Gets database name.
     *
     * @return name of the (logical) database
     */
    public String database()
    {
        return m_database;
    }

    /**
     * Puts an object into storage.
     *
     * @param Object key
     * @param Object value
     * @exception StorageException
     */
    public void put(Object key,
                    Object value)
        throws StorageException
    {
        // Both key and value are encoded before anything else, so an unsupported type throws
        // before the size count changes.
        ObjectDbt _key = new ObjectDbt(key);
        ObjectDbt _value = new ObjectDbt(value);
        // The count is kept only when it started at zero; -1 stays -1. It goes up on every put,
        // whether or not the key already existed.
        if (m_size >= 0) ++ m_size;
        try
        {
            m_table.put(null, _key, _value, 0);
        }
        catch (DbException e)
        {
            throw new StorageException(e.getMessage(),
                                       "put",
                                       m_file);
        }
    }

    /**
     * Gets an object from storage.
     *
     * @param Object key
     * @return Object with the specified key
     * @exception StorageException
     */
    public Object get(Object key)
        throws StorageException
    {
        ObjectDbt _key = new ObjectDbt(key);
        ObjectDbt _value = new ObjectDbt();
        try
        {
            // A nonzero return (for example, key not found) is reported as a StorageException
            // carrying the numeric Berkeley DB code, not as a null result.
            int error = m_table.get(null, _key, _value, 0);
            if (error != 0) throw new StorageException("Berkeley DB Error " + error, "get", m_file);
        }
        catch (DbException e)
        {
            throw new StorageException(e.getMessage(),
                                       "get",
                                       m_file);
        }
        // The value is decoded from its leading type byte; an unknown type byte gives null.
        return _value.toObject();
    }

    /**
     * Deletes an object from storage.
     *
     * @param Object key
     * @return boolean <code>true</code> if the object existed,
     *         <code>false</code> if the object did not exist
     * @exception StorageException
     */
    public boolean del(Object key)
        throws StorageException
    {
        ObjectDbt _key = new ObjectDbt(key);
        // The count goes down before the delete runs and whatever its result, so deleting an
        // absent key still lowers it.
        if (m_size >= 0) -- m_size;
        try
        {
            // Zero means the key was found and removed; any other return code yields false.
            return (m_table.delete(null, _key, 0) == 0);
        }
        catch (DbException e)
        {
            throw new StorageException(e.getMessage(),
                                       "del",
                                       m_file);
        }
    }

    /**
     * Gets next object from storage.
     *
     * @param Object key
     * @return Object with the next key, <code>null</code> if last key
     * @exception StorageException
     */
    public Object next(Object key)
        throws StorageException
    {
        // Iteration uses one cursor and one key buffer held across calls; start or reaching the
        // end resets them.
        ObjectDbt _value = new ObjectDbt();
        try
        {
            if (m_iterator == null)
            {
                m_iterator = m_table.cursor(null, 0);
                // The key object passed on the first call seeds the cursor key buffer; on later
                // calls the same buffer is reused and the argument is only written to.
                m_key = new ObjectDbt(key);
            }
            // On success Berkeley DB overwrites m_key with the key of the record reached, which is
            // then copied back into the caller's key object.
            if (m_iterator.get(m_key, _value, Db.DB_NEXT) == 0)
            {
                // Only StringBuffer, int[] and double[] can receive the key, because the call must
                // fill the caller's object in place.
                if (key instanceof StringBuffer)
                    m_key.getStringBuffer((StringBuffer) key);
                else if (key instanceof int[])
                    m_key.getIntArray((int[]) key);
                else if (key instanceof double[])
                    m_key.getDoubleArray((double[]) key);
                else
                {
                    // An unsupported key type is reported only after a record has been read, and
                    // the cursor is left open.
                    ResourceBundle bundle = ResourceBundle.getBundle("util", Locale.getDefault());
                    throw new DbException(bundle.getString("DBSTORAGE_UNKNOWN_KEY_TYPE"));
                }
                return _value.toObject();
            }
            else
            {
                // At the end of data the cursor is closed and cleared, so the next call starts a
                // new pass from the first record.
                m_iterator.close();
                m_iterator = null;
                return null;
            }
        }
        catch (DbException e)
        {
            throw new StorageException(e.getMessage(),
                                       "next",
                                       m_file);
        }
    }

    /**
     * Gets size of storage.
     *
     * @return number of keys, or -1 if not available
     */
    public int size()
    {
        return m_size;
    }

    /**
     * Berkeley DB table.
     *
     */
    Db m_table;

    /**
     * Berkeley DB iterator.
     *
     */
    Dbc m_iterator;

    /**
     * Key inside iterator.
     *
     */
    ObjectDbt m_key;

    /**
     * Base filename.
     *
     */
    String m_file;

    /**
     * Base database.
     *
     */
    String m_database;

    /**
     * Number of keys.
     *
     */
    int m_size;

    /**
     * Access method.
     *
     */

    String m_access;

    /**
     * These strings are compared exactly against the access argument of the four-argument
     * constructor.
     */
    static final String BTREE = "BTree";
    static final String HASH = "Hash";

    /**
     * <code>Dbt</code> with constructors to set various typed `objects'
     * and converters to get the objects back.
     *
     */
    static class ObjectDbt extends Dbt
    {
        /**
         *  Constructs object;
         *  data memory is allocated by Berkeley DB.
         *
         */
        ObjectDbt()
        {
            // DB_DBT_MALLOC makes Berkeley DB allocate the returned data, so getData gives a fresh
            // array sized to the record.
            setFlags(Db.DB_DBT_MALLOC);
        }

        /**
         * Constructs object.
         *
         * @param Object source
         */
        ObjectDbt(Object of) throws StorageException
        {
            // Every encoding begins with a one-byte type tag (see TYPE_*), and toObject reads that
            // tag to decode. StringBuffer is stored with the String tag, so it comes back as a
            // String.
            if (of instanceof String)
                setString((String) of);
            else if (of instanceof StringBuffer)
                setString(((StringBuffer) of).toString());
            else if (of instanceof Double)
                setDouble((Double) of);
            else if (of instanceof Integer)
                setInteger((Integer) of);
            else if (of instanceof Boolean)
                setBoolean((Boolean) of);
            else if (of instanceof int[])
                setIntArray((int[]) of);
            else if (of instanceof double[])
                setDoubleArray((double[]) of);
            else
                throw new StorageException("ObjectDbt", "constructor", of.toString());
            // The flag is also set on key and value buffers built from objects, so data written
            // back into them by a get or cursor call lands in a newly allocated array.
            setFlags(Db.DB_DBT_MALLOC);
        }

        /**
         * Sets string.
         *
         * @param String source (<code>null</code> to empty)
         */
        void setString(String of_)
        {
            // A null string is stored as an empty string, so it reads back as "" and not null.
            if (of_ == null) of_ = "";
            // The platform default charset is used here and in getString; both sides must run
            // under the same charset to round-trip text.
            byte[] byte_ = of_.getBytes();
            int size = byte_.length;
            // One extra byte is reserved for the tag; for example "abc" is stored as 4 bytes: the
            // tag, then 3 text bytes.
            byte[] data = new byte[size + 1];
            data[0] = TYPE_STRING;
            System.arraycopy(byte_, 0, data, 1, size);
            setData(data);
            setSize(size + 1);
        }

        /**
         * Sets boolean.
         *
         * @param Boolean source
         */
        void setBoolean(Boolean of)
        {
            byte[] data = new byte[2];
            data[0] = TYPE_BOOLEAN;
            // True is stored as 1 and false as 0; getBoolean treats any byte other than 1 as
            // false.
            data[1] = (byte) (of.booleanValue() ? 1 : 0);
            setData(data);
            setSize(2);
        }

        /**
         * Sets integer.
         *
         * @param Integer source
         */
        void setInteger(Integer of)
        {
            byte[] data = new byte[1 + INT_SIZE];
            data[0] = TYPE_INTEGER;
            // The integer follows the tag in little-endian order: 1 is stored as tag, 01 00 00 00.
            intToBytes(of.intValue(), data, 1);
            setData(data);
            setSize(1 + INT_SIZE);
        }

        /**
         * Sets Double object.
         *
         * @param Double source
         */
        void setDouble(Double of)
        {
            byte[] data = new byte[1 + DOUBLE_SIZE];
            data[0] = TYPE_DOUBLE;
            doubleToBytes(of.doubleValue(), data, 1);
            setData(data);
            setSize(1 + DOUBLE_SIZE);
        }

        /**
         * Sets integer array.
         *
         * @param int[] of source
         */
        void setIntArray(int[] of)
        {
            // The length is not stored; it is taken from the record size, with one tag byte
            // followed by 4 bytes per element.
            byte[] data = intArrayToBytes(of);
            setData(data);
            // For example, an array of 3 ints takes 1 + 4 * 3 = 13 bytes.
            setSize(1 + INT_SIZE * of.length);
        }

        /**
         * Sets double array.
         *
         * @param double[] of source
         */
        void setDoubleArray(double[] of)
        {
            byte[] data = doubleArrayToBytes(of);
            setData(data);
            setSize(1 + DOUBLE_SIZE * of.length);
        }

        /**
         * Gets string.
         *
         * @return String
         */
        String getString()
        {
            // The tag byte is skipped and the rest is decoded with the platform default charset.
            return new String(getData(), 1, getSize() - 1);
        }

        /**
         * Gets boolean.
         *
         * @return boolean
         */
        Boolean getBoolean()
        {
            byte[] data = getData();
            // This reads index 1, so the data must be at least 2 bytes long (tag plus value).
            return new Boolean(data[1] == 1);
        }

        /**
         * Gets integer.
         *
         * @return Integer
         */
        Integer getInteger()
        {
            byte[] data = getData();
            return new Integer(bytesToInt(data, 1));
        }

        /**
         * Gets double.
         *
         * @return Double
         */
        Double getDouble()
        {
            byte[] data = getData();
            return new Double(bytesToDouble(data, 1));
        }

        /**
         * Gets string as in StringBuffer.
         *
         * @param StringBuffer to
         */
        void getStringBuffer(StringBuffer to)
        {
            // The buffer's whole contents are replaced, so an earlier, longer key leaves no
            // trailing characters.
            String from = new String(getData(), 1, getSize() - 1);
            to.replace(0, to.length(), from);
        }

        /**
         * Gets integer array.
         *
         * @return int[]
         */
        int[] getIntArray()
        {
            return bytesToIntArray(getData());
        }

        /**
         * Gets double array.
         *
         * @return double[]
         */
        double[] getDoubleArray()
        {
            return bytesToDoubleArray(getData());
        }

        /**
         * Integer to byte array.
         *
         * @param int of source int
         * @param byte[] to target
         * @param int start index
         */
        void intToBytes(int of,
                        byte[] to,
                        int start)
        {
            int value = of;
            for (int i = 0; i < INT_SIZE; ++ i)
            {
                // The mask keeps the low 8 bits; since the shift below is unsigned, negative
                // values also split into exactly 4 bytes.
                to[start ++] = (byte) ((value) & INT_BYTE_MASK);
                value = value >>> BYTE_SIZE;
            }
        }

        /**
         * Byte array to integer.
         *
         * @param byte[] from
         * @param int start index
         * @return int
         */
        int bytesToInt(byte[] from, int start)
        {
            int value = 0;
            int temp;
            int offset = 0;
            for (int i = 0; i < INT_SIZE; i++)
            {
                // The mask undoes sign extension, so a byte of 0xFF becomes 255 and not -1 before
                // it is shifted into place.
                temp = INT_BYTE_MASK & (int) from[start + i];
                value |= temp << offset;
                offset += BYTE_SIZE;
            }
            return value;
        }

        /**
         * Integer array to byte array.
         *
         * @param int[] of source
         * @return byte[]
         */
        byte[] intArrayToBytes(int[] of)
        {
            if (of == null) return null;
            int size = of.length;
            byte[] to = new byte[1 + INT_SIZE * size];
            to[0] = TYPE_INT_ARRAY;
            int index = 1;
            for (int i = 0; i < size; ++ i)
            {
                intToBytes(of[i], to, index);
                index = index + INT_SIZE;
            }
            return to;
        }

        /**
         * Byte array to integer array.
         *
         * @param byte[] of source
         * @param int[] to target
         */
        void bytesToIntArray(byte[] of,
                             int[] to)
        {
            if (of == null || to == null) return;
            // The division drops the tag byte: (1 + 4n) / 4 = n. For example, 13 bytes give 3
            // ints.
            int size = of.length / INT_SIZE;
            // A target of the wrong length is left unchanged, with no error reported.
            if (size != to.length) return;
            // Decoding starts at index 1, after the tag byte.
            int index = 1;
            for (int i = 0; i < to.length; ++ i)
            {
                to[i] = bytesToInt(of, index);
                index = index + INT_SIZE;
            }
        }

        /**
         * Byte array to integer array.
         *
         * @param byte[] of source
         * @return int[] to target or <code>null</code> if source is <code>null</code>
         */
        int[] bytesToIntArray(byte[] of)
        {
            if (of == null) return null;
            int size = of.length / INT_SIZE;
            int[] to = new int[size];
            bytesToIntArray(of, to);
            return to;
        }

        /**
         * Byte array to provided integer array.
         *
         * @param int[] to target
         */
        void getIntArray(int[] of)
        {
            // The caller's array is filled in place only if its length matches the stored count;
            // otherwise it keeps its old contents.
            bytesToIntArray(getData(), of);
        }

        /**
         * Double to byte array.
         *
         * @param double of source double
         * @param byte[] to target
         * @param int start index
         */
        void doubleToBytes(double of,
                           byte[] to,
                           int start)
        {
            // The raw IEEE 754 bits are stored, so NaN payloads and negative zero survive the
            // round trip.
            long value = Double.doubleToLongBits(of);
            for (int i = 0; i < DOUBLE_SIZE; ++ i)
            {
                // The bytes are written least significant first, for 8 bytes in all.
                to[start ++] = (byte) (BYTE_MASK & value);
                value = value >>> BYTE_SIZE;
            }
        }

        /**
         * Byte array to double.
         *
         * @param byte[] from
         * @param int start index
         * @return double
         */
        double bytesToDouble(byte[] from, int start)
        {
            long value = 0;
            long temp;
            int offset = 0;
            for (int i = 0; i < DOUBLE_SIZE; i++)
            {
                // Masking with the long 255 clears sign extension before the shift; shifts reach
                // up to 56 bits, which is why value and temp are long.
                temp = BYTE_MASK & (int) from[start + i];
                value |= temp << offset;
                offset += BYTE_SIZE;
            }
            return Double.longBitsToDouble(value);
        }

        /**
         * Double array to byte array.
         *
         * @param double[] of source
         * @return byte[]
         */
        byte[] doubleArrayToBytes(double[] of)
        {
            if (of == null) return null;
            int size = of.length;
            // For example, 2 doubles need 1 + 8 * 2 = 17 bytes.
            byte[] to = new byte[1 + DOUBLE_SIZE * size];
            to[0] = TYPE_DOUBLE_ARRAY;
            int index = 1;
            for (int i = 0; i < size; ++ i)
            {
                doubleToBytes(of[i], to, index);
                index = index + DOUBLE_SIZE;
            }
            return to;
        }

        /**
         * Byte array to double array.
         *
         * @param byte[] of source
         * @param double[] to target
         */
        void bytesToDoubleArray(byte[] of,
                                double[] to)
        {
            if (of == null || to == null) return;
            // (1 + 8n) / 8 = n, so the tag byte does not add an element; for example, 17 bytes
            // give 2 doubles.
            int size = of.length / DOUBLE_SIZE;
            // A length mismatch leaves the target untouched, with no error reported.
            if (size != to.length) return;
            int index = 1;
            for (int i = 0; i < to.length; ++ i)
            {
                to[i] = bytesToDouble(of, index);
                index = index + DOUBLE_SIZE;
            }
        }

        /**
         * Byte array to double array.
         *
         * @param byte[] of source
         * @return double[] to target
         */
        double[] bytesToDoubleArray(byte[] of)
        {
            if (of == null) return null;
            int size = of.length / DOUBLE_SIZE;
            double[] to = new double[size];
            bytesToDoubleArray(of, to);
            return to;
        }

        /**
         * Byte array to provided double array.
         *
         * @param double[] to target
         */
        void getDoubleArray(double[] of)
        {
            bytesToDoubleArray(getData(), of);
        }

        /**
         * Gets size of any object.
         *
         * @param Object of source
         * @return int number of bytes or -1 if unknown
         */
        static int size(Object of)
        {
            // These are payload sizes only and do not include the one-byte tag that the encoders
            // add. Boolean and StringBuffer are not counted and give -1.
            if (of instanceof String)
                return ((String) of).getBytes().length;
            else if (of instanceof Integer)
                return INT_SIZE;
            else if (of instanceof Double)
                return DOUBLE_SIZE;
            else if (of instanceof int[])
                return INT_SIZE * ((int[]) of).length;
            else if (of instanceof double[])
                return DOUBLE_SIZE * ((double[]) of).length;
            else if (of instanceof Object[])
            {
                // Elements of unknown type each add -1 to the total, so the sum is exact only when
                // every element has a known size.
                int total = 0;
                Object[] objects = (Object[]) of;
                for (int i = 0; i < objects.length; ++ i)
                    total += size(objects[i]);
                return total;
            }
            return -1;
        }

        /**
         * Turns Berkeley DB-inherited carrier into an object.
         *
         * @return Object, <code>null</code> if no data or unknown type
         */
        Object toObject()
        {
            byte[] data = getData();
            // No data at all (nothing read yet) decodes to null.
            if (data == null) return null;
            // The tag values below are written into stored records, so changing them makes
            // existing databases unreadable.
            byte type = data[0];
            if (type == TYPE_STRING)
                return getString();
            else if (type == TYPE_BOOLEAN)
                return getBoolean();
            else if (type == TYPE_DOUBLE)
                return getDouble();
            else if (type == TYPE_INTEGER)
                return getInteger();
            else if (type == TYPE_INT_ARRAY)
                return getIntArray();
            else if (type == TYPE_DOUBLE_ARRAY)
                return getDoubleArray();
            return null;
        }

        static final byte TYPE_DOUBLE = 1;
        static final byte TYPE_STRING = 2;
        static final byte TYPE_INTEGER = 3;
        static final byte TYPE_BOOLEAN = 4;
        static final byte TYPE_INT_ARRAY = 5;
        static final byte TYPE_DOUBLE_ARRAY = 6;

    } // ObjectDbt

    /**
     * Number of bytes in an integer.
     *
     */
    static final int INT_SIZE = Integer.SIZE / Byte.SIZE;

    /**
     * Number of bytes in a double.
     *
     */
    static final int DOUBLE_SIZE = Double.SIZE / Byte.SIZE;

    /**
     * Number of bits in a byte.
     *
     */
    static final int BYTE_SIZE = Byte.SIZE;

    /**
     * Integer mask for byte conversion.
     * <p>
     * This is needed because Java bytes are signed, thus
     * the sign escapes the padding for 1 to 4 byte conversion.
     *
     */
    static final int INT_BYTE_MASK = (1 << Byte.SIZE) - 1;

    /**
     * Long mask for byte conversion.
     * <p>
     * This is needed because Java bytes are signed, thus
     * the sign escapes the padding for 1 to 8 byte conversion.
     *
     */
    static final long BYTE_MASK = (1 << Byte.SIZE) - 1;

} // DbStorage
