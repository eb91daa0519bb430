package com.brinera.essbase.dmf;

/**
 Defines an error on a file operation.
 */

public class FileException extends MiningException
{

    /**
     Construct a file exception.

     @param message error message
     @param operation operation performed on file
     @param name file name
     */
    public FileException(String message, String operation, String name)
    {
        // All file errors share status 1203109, which DmfMessage maps to KEY_FILE_ERROR.
        super(IGlobalConstants.FILE_ERROR, message);
        setOperation(operation);
        setName(name);
    }

    public FileException(String operation, String name)
    {
        // Builds a default message from the operation and name, e.g. "Error reading x.xml".
        super(IGlobalConstants.FILE_ERROR, "Error " + operation + " " + name);
        setOperation(operation);
        setName(name);
    }

}
