package com.brinera.essbase.util;

import com.sleepycat.db.Db;
import com.sleepycat.db.DbEnv;

/**
 * Holds one Berkeley DB environment shared by every DbStorage in the process; it is opened on
 * first use and never closed here.
 */
@SuppressWarnings("nls")
public class DbEnvironment
{

    /**
     * Gets the static <code>DbEnv</code> environment.
     *
     * @return static <code>DbEnv</code> environment
     * @exception Exception
     */
    public static synchronized DbEnv getEnvironment() throws Exception
    {
        // if the environment is already open, return it
        if (m_environment != null) return m_environment;
        // otherwise, create (and open) the environment
        m_environment = new DbEnv(0);
        // DB_PRIVATE keeps the region in process memory, so no other process can join this
        // environment; DB_THREAD lets handles be shared across threads.
        m_environment.open(null,
            Db.DB_INIT_CDB |              // Berkeley DB concurrency manager
            Db.DB_INIT_MPOOL |      // Berkeley DB memory pool
            Db.DB_CREATE |          // kindly create Berkeley DB on open
            Db.DB_THREAD |          // multi-threaded environment
            Db.DB_PRIVATE,          // single-process environment
            0);
        // An environment is returned only after open succeeds; if open throws, the field still
        // holds the unopened handle.
        return m_environment;
    }

    /**
     * Static <code>DbEnv</code> environment.
     *
     */
    protected static DbEnv m_environment = null;

} // DbEnvironment
