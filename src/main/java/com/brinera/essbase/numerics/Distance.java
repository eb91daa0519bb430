package com.brinera.essbase.numerics;

/**
 * Per-coordinate comparison of two values.
 */
public abstract interface Distance
{
  /**
   * v1 and v2 are single coordinates, not vectors.
   */
  public abstract double distance(double v1, double v2);
}
