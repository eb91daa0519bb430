package com.brinera.essbase.dmf;

/**
 * Interface of a domain.
 */
public interface IDomain  {

  /**
   * Resets internal iterator and returns the first position.
   * @return true if successful, otherwise false
   */
  public boolean first();

  /**
   * Advances internal iterator and returns subsequent position.
   * @return true if successful, otherwise false
   */
  public boolean next();

  /**
   * Sets the position of the iterator
   * @return true if successful, otherwise false
   */
  public boolean setPosition(int position);

  /**
   * Returns the last element retrieved from the iterator.
   * @return position
   */
  public int getPosition();

  /**
   * Returns the name of this domain.
   * @return domain name
   */
  public String getName();

  /**
   * Returns the id of this domain.
   * @return domain id, otherwise -1 if domain is external
   */
  public int getId();

  /**
   * Returns the size of this domain.
   * @return domain size or -1 if domain size is undetermined
   */
  public int getSize();

  /**
   * Returns the fixed size (cardinality) of the domain.
   * @return fixed domain size or -1 if domain is dynamic
   */
  public int getFixedSize();

  /**
   * Determines whether this is a fixed-size domain
   * @return true if size is known, otherwise false
   */
  public boolean isSizeKnown();

  /**
   * Return the internal type of this domain.
   * @return domain type
   */
  public int getType();

  /**
   * Returns whether this domain refers to an attribute SuperDimension.
   * @return true if domain is attribute, otherwise false
   */
  public boolean isAttribute();

  /**
   * Returns whether this is an external domain, i.e. whether it is
   * created by it is source (Essbase or Dispatcher).
   * @return true if domain is external, otherwise false
   */
  public boolean isExternal();

  /**
   * Returns whether this is an internal domain, i.e. whether it is
   * created by the algorithm itself.
   * @return true if domain is internal, otherwise false
   */
  public boolean isInternal();

  /**
   * Returns whether the data of this domain belong to the model
   * (i.e. no scoring axes are associated with this domain).
   * @return true if this is a model domain, otherwise false
   */
  public boolean isModelData();

  /**
   * Returns the axes to which this domain corresponds.
   * @return array of types or null if no axes are associated
   */
  public IAxis[] getAssociatedAxes();

  /**
   * Sets the axes that are associated with this domain.
   * An axis association declares that data of each axis is to be
   * retrieved via an accessor. An association is established at
   * run time.
   */
  public void setAssociatedAxes(IAxis[] axes) throws ExecutionException;

  /**
   * Returns the current size of this domain as it refers to the size of
   * the associated axes. If the algorithm calls this method w/o having
   * associated OlapAxes to this Domain before, the result will return -1.
   * @return size of the axes (if axes were associated before) or -1
   */
  public int getCurrentSize();

  /**
   * Returns the accessors for which this domain is used.
   * The method is not supported for internal domains, in this case null is returned.
   * @return array of defined accessors or null if no accessor(s) is (are) defined
   */
  public IAccessor[] getAccessors();

  /**
   * Returns the field reference in the order in which data are expected by the source application.
   * For internal domains, the field reference is simply the order in which data
   * were added to the domain. For external domains, the field reference is defined
   * by the query and may mean any order among data columns and row dimensions.
   * @return reference of the used field
   */
  public String getField();

  /**
   * Sets the data column, i.e. the field, to which this dimension refers.
   * This method is not supported for internal domains.
   * @param field reference of the associated data column
   */
  public void setField(String field);

  /**
   * Returns a textual expression of the fields of this domain.
   * @return string expressing the fields of this domain
   */
  public String expressFields();

  /**
   * Determines whether this is a sequence domain.
   * @return true if this is a sequence domain
   */
  public boolean isSequence();

  /**
   * Splices the associated modified axes with the given offset and the
   * *current size of this domain*. Make sure you called setAssociatedAxes
   * before you set this value.
   * @param offset new offset for multiple axes
   * @see com.brinera.essbase.dmf.IDomain#setAssociatedAxes(IAxis[])
   */
  public void modifyAxes(int offset);

  /**
   * Permutes the associated axes with the given array as sequence. Note that
   * only members of this domain can be exchanged.
   * Make sure you called setAssociatedAxes before you set this value.
   * @param uniqueNames array of unique member names (not permutated)
   * @see com.brinera.essbase.dmf.IDomain#setAssociatedAxes(IAxis[])
   */
  public void modifyAxes(String[] uniqueNames);

}
