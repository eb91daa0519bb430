package com.brinera.essbase.dmf;

import com.brinera.essbase.datamining.ExchangeAlgorithm;

/**
 * IExchangeAlgorithm is the interface to be implemented by objects that
 * serve as algorithms in the Dispatcher.
 */
public interface IExchangeAlgorithm extends ExchangeAlgorithm {

  // This class declares no new methods
}
