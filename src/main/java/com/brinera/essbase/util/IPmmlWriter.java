package com.brinera.essbase.util;

/**
 * <code>IPmmlWriter</code> provides PMML (Predictive Model Markup Language)
 * output support.
 *
 */

public interface IPmmlWriter extends com.brinera.essbase.datamining.PmmlWriter
{

    /**
     * Line separator.
     *
     */
    static final String NEWLINE = "\n";

    /** Closes PMML.
     *
     * @return XML output, <code>null</code> if unspecified
     */
    public String close();

} // IPmmlWriter
