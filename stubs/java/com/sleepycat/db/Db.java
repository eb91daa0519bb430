/*
 * Stand-in for the old Berkeley DB Java API's database handle, with the called members only,
 * handing on to the 5.3 library.
 */
package com.sleepycat.db;

import java.io.OutputStream;

import com.sleepycat.db.internal.DbConstants;

public class Db
{
    public static final int DB_CREATE = DbConstants.DB_CREATE;
    public static final int DB_INIT_CDB = DbConstants.DB_INIT_CDB;
    public static final int DB_INIT_MPOOL = DbConstants.DB_INIT_MPOOL;
    public static final int DB_THREAD = DbConstants.DB_THREAD;
    public static final int DB_PRIVATE = DbConstants.DB_PRIVATE;
    public static final int DB_NEXT = DbConstants.DB_NEXT;
    public static final int DB_GET_BOTH = DbConstants.DB_GET_BOTH;
    public static final int DB_DBT_MALLOC = DbConstants.DB_DBT_MALLOC;

    final com.sleepycat.db.internal.Db m_db;

    public Db(DbEnv environment, int flags) throws DbException
    {
        try
        {
            m_db = new com.sleepycat.db.internal.Db(environment == null ? null : environment.m_env, flags);
        }
        catch (DatabaseException e)
        {
            throw DbException.of(e);
        }
    }

    public void setErrorStream(OutputStream stream)
    {
        m_db.set_error_stream(stream);
    }

    public void setErrorPrefix(String prefix)
    {
        m_db.set_errpfx(prefix);
    }

    /**
     * Every method here that takes a txn argument ignores it and passes null to the 5.3 library,
     * so each call runs outside any transaction. The old API instead runs the call in the
     * transaction whose handle it is given.
     */
    public void open(Object txn, String file, String database, int type, int flags, int mode)
        throws DbException
    {
        try
        {
            m_db.open(null, file, database, type, flags, mode);
        }
        catch (Exception e)
        {
            throw DbException.of(e);
        }
    }

    public int put(Object txn, Dbt key, Dbt data, int flags) throws DbException
    {
        try
        {
            return m_db.put(null, key, data, flags);
        }
        catch (Exception e)
        {
            throw DbException.of(e);
        }
    }

    public int get(Object txn, Dbt key, Dbt data, int flags) throws DbException
    {
        try
        {
            return m_db.get(null, key, data, flags);
        }
        catch (Exception e)
        {
            throw DbException.of(e);
        }
    }

    public int delete(Object txn, Dbt key, int flags) throws DbException
    {
        try
        {
            return m_db.del(null, key, flags);
        }
        catch (Exception e)
        {
            throw DbException.of(e);
        }
    }

    public Dbc cursor(Object txn, int flags) throws DbException
    {
        try
        {
            return new Dbc(m_db.cursor(null, flags));
        }
        catch (Exception e)
        {
            throw DbException.of(e);
        }
    }

    public void close(int flags) throws DbException
    {
        try
        {
            m_db.close(flags);
        }
        catch (Exception e)
        {
            throw DbException.of(e);
        }
    }
}
