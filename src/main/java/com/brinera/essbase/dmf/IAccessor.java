package com.brinera.essbase.dmf;

/**
The IAccessor interface presents a generalized
read/write interface to data in an Essbase or Planning
cube.
<p>
<em>Note: Each accessor must be closed once it is no longer needed.</em>
*/
public interface IAccessor
        extends IPrivateConstants
{
    /**
     Get the name of this accessor.

     @return the name
     */
    String getName();

    /**
    Get the internal (integer) id of this accessor.

    @return id for this accessor
    */
    int getId();


    /**
    Get the access mode for this accessor.

    @return the accessor access mode
    */
    int getAccessMode();


    /**
    Return true if this accessor has native storage.
     */
    boolean hasNativeStorage();

    /**
    Get the default value type.

    @return the value type
     */
    int getValueType();

    /**
     Get the value pointed to by the accessor.

     @return the value
     @see IAxis#setMaps
     */
    double getValue();


    /**
     Set the value pointed to by the accessor.

     @param value the value
     @return 0 on success, a status code on failure
     @see IAxis#setMaps
     */
    int setValue(double value);


    /**
     Get value as a string.

     @return value as a string
     */
    String getStringValue();

    /**
     Set value as a string.

     @param value the value
     @return 0 on success, a status code on failure
     */
    int setStringValue(String value);


    /**
     Get values pointed to by the specified set of axes.

     @param dimension the 0-based axes set to get the values for
     @return the value
     @see IAxis#setMaps
     */
    double[] getArrayValue(int dimension);


    /**
     Set values pointed to by the specified set of axes.

     @param dimension the 0-based axes set to get the values for
     @param values the values for this axis set
     @return 0 on success, a status code on failure
     @see IAxis#setMaps
     */
    int setArrayValue(int dimension, double[] values);


    /**
     Get values pointed to by the specified set of axes.

     @param name the axis name to get the values for
     @return the value
     @see IAxis#setMaps
     */
    double[] getArrayValue(String name);


    /**
     Set values pointed to by the specified set of axes.

     @param name the axis name to set the values
     @param values the values for this axis set
     @return 0 on success, a status code on failure
     @see IAxis#setMaps
     */
    int setArrayValue(String name, double[] values);


    /**
    Get the names of this accessor axes.

    @return names of axes
    */
    String[] getAxesNames();

    /**
    Get the count of this accessor's axes.

    @return the number of accessor axes
    */
    int getAxesCount();


    /**
     Get current positions of each axis.

     @return array containing the current domain positions
     */
    int[] getPositions();


    /**
     Get the axis with the specified name.

     @param name the axis name to get
     @return the axis
     */
    IAxis getAxis(String name);


    /**
     Get the axis with the specified internal (integer) id.

     @param id the 0-based TaskDomain id of the axis to get
     @return the axis
     */
    IAxis getAxisByDomainId(int id);


    /**
     Get the axes for this accessor.

     @return the axes
     */
    IAxis[] getAxes();


    /**
     Get the domains associated with this accessor.

     @return the associated domains
     */
    IDomain[] getDomainAssociations();


    /**
     Get the session associated with this accessor.

     @return the session
     */
    ISession getSession();


    /**
     Get the type of this accessor.
     
     @return the accessor type
     */
    int getType();


    /**
     Get the role of this accessor.
     
     @return the accessor role
     */
    int getRole();


    /**
    Return the built-in transforms on this accessor's axes.

    @return array of built-in transform names
    */
    String[] getTransformNames();


    /**
    Return the transform coefficients.
    */
    double[] getTransformCoeffs();

    /**
    Close this accessor and free its resources.
    */
    void close()
            throws MiningException;


    /**
    Go to the first data cell.

    @return true on success, false when no data cells remain
    */
    boolean first();


    /**
    Advance to the next data cell.

    @return true on success, false when there are no more data cells
    */
    boolean advance();

    /**
    Delete an axis on this accessor.
    
    @param name the name of axis to delete
    */
    void deleteAxis(String name);

}
