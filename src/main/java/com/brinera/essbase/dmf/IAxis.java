package com.brinera.essbase.dmf;

/**
 * Represents an axis in the slicing layout of an MDX query.
 */
public interface IAxis extends IPrivateConstants {
  /**
   * getSize is meaningful only when isSizeKnown returns true.
   */
  public int getId();
  public int getSize();
  public boolean isSizeKnown();
  public IDomain getDomain();
  public IAccessor getAccessor();
  public String[] getDimensions();
  public String[] getTuple();
  public String[] getTuple(int i);
  public int getTuplePosition(String[] tuple);
  /**
   * resultOffsets and axisDims are passed together and describe the same mapping for the given
   * mode.
   */
  public void setMaps(int mode, boolean alloc, int[] resultOffsets, 
    String[] axisDims);
  public void setSingle(String[] dims);
}
