package com.brinera.essbase.numerics;

/**
 * A real function of one variable and its inverse (NaN where it has none).
 */
public abstract interface Function1
{
  /**
   * Zero only ever calls value, never inverse.
   */
  public abstract double value(double x);

  public abstract double inverse(double y);
}
