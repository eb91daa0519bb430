package com.brinera.essbase.calculator;

/**
 * This exception is thrown when an operation is not valid in the current context.
 */
public class InvalidContextException extends Exception
{
    /**
     * The message is passed to Exception unchanged.
     */
    public InvalidContextException(String message)
    {
        super(message);
    }
}
