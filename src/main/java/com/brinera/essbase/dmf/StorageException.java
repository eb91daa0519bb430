package com.brinera.essbase.dmf;

/**
 * Exception that describes a storage failure problem.
 * The name identifies the file or database that is failing
 */
public class StorageException extends MiningException
{
    /**
     * Construct from error parameters including the failure file or DB name
     * @param message further error data
     * @param operation the failing operation
     * @param name filename or table/user name
     */
    public StorageException(String message, String operation, String name)
    {
        // The error code is fixed. Operation and name are kept so the caller can tell which step
        // and which file or table failed.
        super(IGlobalConstants.STORAGE_ERROR, message);
        setOperation(operation);
        setName(name);
    }
}
