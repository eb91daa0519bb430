package com.brinera.essbase.datamining;

/**
 * An {@code DataProvider} instance manages accessors
 * and presents them to the data mining algorithm.
 *
 *
 * @see DataAccessor
 *
 */
public interface DataProvider
{
    /**
     * Returns a data accessor instance.
     *
     * @param accessorName the name of the accessor
     * @return the accessor
     */
    public DataAccessor getDataAccessor(String accessorName);


    /**
     * Returns a domain iterator instance.
     *
     * @param iteratorName the name of the iterator
     * @return the iterator
     */
    public DomainIterator getDomainIterator(String iteratorName);

    /**
     * Returns the PMML writer.
     *
     * @return the writer
     */
    public PmmlWriter getPmmlWriter();

    /**
     * Returns the accessor related PMML content.
     *
     * @return the PMML content
     */
    public String getPmml();
}
