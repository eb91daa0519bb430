/*
 * Stand-in for the old Berkeley DB Java API's environment handle, handing on to the 5.3 library.
 */
package com.sleepycat.db;

public class DbEnv
{
    final com.sleepycat.db.internal.DbEnv m_env;

    public DbEnv(int flags) throws DbException
    {
        try
        {
            m_env = new com.sleepycat.db.internal.DbEnv(flags);
        }
        catch (DatabaseException e)
        {
            throw DbException.of(e);
        }
    }

    public void open(String home, int flags, int mode) throws DbException
    {
        try
        {
            m_env.open(home, flags, mode);
        }
        catch (Exception e)
        {
            throw DbException.of(e);
        }
    }
}
