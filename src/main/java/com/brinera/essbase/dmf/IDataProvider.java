package com.brinera.essbase.dmf;

import com.brinera.essbase.datamining.DataProvider;

/**
 * This is the interface to be used by DataSet implementations
 */
public interface IDataProvider extends DataProvider {

  // Returns the specified API version
  public double getVersion();
}
