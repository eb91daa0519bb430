package com.brinera.essbase.datamining;

/**
 * An <code>Algorithm</code> object can be used to transform data into a model, 
 * or apply a model to data.
 * <p>
 * Objects implementing the <code>Algorithm</code> must implement the <code>Parametric</code>
 * interface.
 *
 * @see Parametric
 * @see Transform
 *
 */
public interface Algorithm extends Parametric
{
    /**
     * Returns the signature of the algorithm.
     *
     * @return the signature
     *
     */
     public String getSignature();

    /**
     * Builds the algorithm model data.
     *
     * @param provider the algorithm data provider
     * @return <code>true</code> if successful
     */
    public boolean build( DataProvider provider );


    /**
     * Applies the algorithm model to the test data.
     *
     * @param provider the data provider
     * @return <code>true</code> if successful
     */
    public boolean test( DataProvider provider );

    /**
     * Applies the algorithm model to the input data.
     *
     * @param provider the algorithm data provider
     * @return <code>true</code> if successful
     */
    public boolean apply( DataProvider provider );
}
