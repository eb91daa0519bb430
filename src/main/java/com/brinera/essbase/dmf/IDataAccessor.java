package com.brinera.essbase.dmf;

import com.brinera.essbase.datamining.DataAccessor;

/**
 * This is the interface for algorithms to access domain data.
 */
public interface IDataAccessor extends DataAccessor {

  // This interface contains no new methods
}
