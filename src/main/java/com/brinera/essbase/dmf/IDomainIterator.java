package com.brinera.essbase.dmf;

import com.brinera.essbase.datamining.DomainIterator;

/**
 * IDomainIterator is the interface to be implemented by all objects
 * that allow to iterate through the domain elements.
 */
public interface IDomainIterator extends DomainIterator {

  /** Returns the associated domain **/
  public IDomain getDomain();
}
