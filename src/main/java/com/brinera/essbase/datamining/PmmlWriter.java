package com.brinera.essbase.datamining;

/**
 * The {@code PmmlWriter} interface can be used to provide
 * a PMML source output.
 *
*/
public interface PmmlWriter
{
    /**
    * Writes the PMML content.
    *
    * @param pmml the PMML source fragment
    */
    boolean write (String pmml);
}
