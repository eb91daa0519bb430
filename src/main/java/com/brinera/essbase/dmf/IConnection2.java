package com.brinera.essbase.dmf;

/**
 * IConnection2 is the interface for all callbacks from the algorithm
 * instance to the Dispatcher. By means of a client connection, these
 * callbacks are channeled to the Dispatcher.
 */
public interface IConnection2 extends IConnection1 {
  // All methods are inherited from the superclass.
}
