package com.brinera.essbase.datamining;

/**
 * Thrown during the run of an algorithm.
 *
 */
public class DataMiningException extends RuntimeException
{
    /**
     * Constructs a {@code DataMiningException} with the specified
     * detail message.
     *
     * @param message the detail message
     *
     */
    public DataMiningException(String message)
    {
        // Unchecked, so algorithm methods can throw it without declaring it.
        super(message);
    }
}
