package com.brinera.essbase.numerics;

/**
 * Similarity of two binary vectors, a value is present where it is non-zero.
 */
public abstract interface Match
{
  /**
   * Only whether each value is zero or non-zero matters, not its size.
   */
  public abstract double measure(double[] v1, double[] v2);
}
