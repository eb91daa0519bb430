package com.brinera.essbase.datamining;

/**
 * The {@code Parametric} interface must be implemented by
 * every class using parameters.
 *
 */
public interface Parametric
{
    /**
     * Sets a parameter of type double. 
     * 
     * If the parameter does not exist, the method creates
     * a new parameter.
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     * @return {@code true} for a succesful operation
     */
     public boolean setParameterValue(String name, double value);
    /**
     * Sets a parameter of type int. 
     * 
     * If the parameter does not exist, the method creates
     * a new parameter.
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     * @return {@code true} for a succesful operation
     */
    public boolean setParameterValue(String name, int value);
    /**
     * Sets a parameter of type boolean. 
     * 
     * If the parameter does not exist, the method creates
     * a new parameter.
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     * @return {@code true} for a succesful operation
     */
     public boolean setParameterValue(String name, boolean value);
    /**
     * Sets a parameter of type String. 
     * 
     * If the parameter does not exist, the method creates
     * a new parameter.
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     * @return {@code true} for a succesful operation
     */
     public boolean setParameterValue(String name, String value);

    /**
     * Returns the value of a parameter.
     *
     * @param name the name of the parameter
     * @return the string representing the parameter value
     */
    public String getParameterValue(String name);
}
