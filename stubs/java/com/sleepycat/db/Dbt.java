/*
 * Stand-in for the old Berkeley DB Java API's record buffer, on the 5.3 library's DatabaseEntry.
 */
package com.sleepycat.db;

public class Dbt extends DatabaseEntry
{
    /**
     * DB_DBT_MALLOC: every record read into this buffer lands in a new array of the record's size.
     */
    public void setFlags(int flags)
    {
        // Flags other than DB_DBT_MALLOC are dropped here, unlike Berkeley DB, which keeps them.
        setReuseBuffer((flags & Db.DB_DBT_MALLOC) == 0);
    }
}
