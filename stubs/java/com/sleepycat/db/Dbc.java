/*
 * Stand-in for the old Berkeley DB Java API's cursor, handing on to the 5.3 library.
 */
package com.sleepycat.db;

import com.sleepycat.db.internal.DbConstants;

public class Dbc
{
    final com.sleepycat.db.internal.Dbc m_cursor;

    Dbc(com.sleepycat.db.internal.Dbc cursor)
    {
        m_cursor = cursor;
    }

    /**
     * DB_NEXT | DB_GET_BOTH reads the next record, as the callers mean it (in the 5.3 library the
     * pair means the previous duplicate).
     */
    public int get(Dbt key, Dbt data, int flags) throws DbException
    {
        if (flags == (Db.DB_NEXT | Db.DB_GET_BOTH)) flags = DbConstants.DB_NEXT;
        try
        {
            return m_cursor.get(key, data, flags);
        }
        catch (Exception e)
        {
            throw DbException.of(e);
        }
    }

    public void close() throws DbException
    {
        try
        {
            m_cursor.close();
        }
        catch (DatabaseException e)
        {
            throw DbException.of(e);
        }
    }
}
