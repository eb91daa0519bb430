package com.brinera.essbase.datamining;

/**
 * A <code>Transform</code> object can be used perform transformation on 
 * data elements.
 * <p>
 * Objects implementing the <code>Transform</code> must implement the <code>Parametric</code>
 * interface.
 *
 * @see Parametric
 *
 */
public interface Transform extends Parametric
{
    /**
     * Returns the signature of the transform.
     *
     * @return the signature
     *
     */
     public String getSignature();

    /**
     * Returns the value as the result of a particular transform.
     *
     * @param value the value to be transformed
     * @return the transformed value 
     */
    public double getValue(double value);

    /**
     * Returns the value as the inverse result of a particular transform.
     *
     * @param value the transformed value
     * @return the original value
     */
    public double getInverse(double value);
}
