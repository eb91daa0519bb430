/*
 * Stand-in for the old Berkeley DB Java API's checked exception; the 5.3 library's
 * DatabaseException and its argument errors reach the callers as this one.
 */
package com.sleepycat.db;

public class DbException extends Exception
{
    public DbException(String message)
    {
        super(message);
    }

    static DbException of(Exception e)
    {
        DbException result = new DbException(e.getMessage());
        result.initCause(e);
        return result;
    }
}
