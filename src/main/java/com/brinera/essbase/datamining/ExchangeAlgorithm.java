package com.brinera.essbase.datamining;

/**
 * An <code>ExchangeAlgorithm</code> object can be used to import or export models 
 * from or to PMML format.
 *
 */
public interface ExchangeAlgorithm extends Algorithm
{
    /**
     * Imports the content of a <code>PMML</code> element to an internal representative.
     *
     * @param provider the data provider
     * @return <code>true</code> if successful
     */
    public boolean importPmml(DataProvider provider);

    /**
     * Exports the model to a <code>PMML</code> element.
     *
     * @param provider the data provider
     * @return <code>true</code> if successful
     */
    public boolean exportPmml(DataProvider provider);
}
