package com.brinera.essbase.datamining;

/**
 * An <code>DataAccessor</code> object provides access to a data item.
 * <p>
 * A data item can take several forms: it can hold a value directly or
 * to a container of potentially more than one value.
 *
 * @see DomainIterator
 * @see DataProvider
 *
 */
public interface DataAccessor
{

    /* Constants */

    // Type constants
    /** Value type numerical */
    public final static int TYPE_NUMERICAL = 1;
    /** Value type categorical */
    public final static int TYPE_CATEGORICAL = 2;
    /** Value type Ordinal */
    public final static int TYPE_ORDINAL = 3;
    /** Value type Boolean */
    public final static int TYPE_BOOLEAN = 4;
    
    /**
     * Returns the accessor data type.
     *
     * @return the data type
     */
    public int getValueType();

    
    /**
     * Returns the accessor data value of type double.
     *
     * @return the data value
     */
    public double getNumericalValue();

    /**
     * Sets the accessor data value of type double.
     *
     * @param value the data value
     */
    public void setNumericalValue(double value);

    /**
     * Returns the accessor data value of type String.
     *
     * @return the data value
     */
    public String getCategoricalValue();

    /**
     * Sets the accessor data value of type String.
     *
     * @param value the data value
     */
    public void setCategoricalValue(String value);

    /**
     * Returns the accessor data value of type int.
     *
     * @return the data value
     */
    public int getOrdinalValue();

    /**
     * Sets the accessor data value of type int.
     *
     * @param value the data value
     */
    public void setOrdinalValue(int value);


    /**
     * Returns the accessor data value of type boolean.
     *
     * @return the data value
     */
    public boolean getBooleanValue();

    /**
     * Sets the accessor data value of type boolean.
     *
     * @param value the data value
     */
    public void setBooleanValue(boolean value);

    /**
     * Returns the accessor array data value of type double.
     *
     * @param iterator the associated iterator
     * @return the data value
     */
    public double[] getArrayValue(DomainIterator iterator);

    /**
     * Returns the accessor array data value of type double.
     *
     * @param iterator the associated iterator
     * @param values the target array to retrieve the data values
     */
    public void getArrayValue(DomainIterator iterator, double values[]);

    /**
     * Sets the accessor array data value of type double.
     *
     * @param iterator the associated iterator
     * @param values the provided array containing the accessor values
     */
    public void setArrayValue(DomainIterator iterator, double values[]);
}
