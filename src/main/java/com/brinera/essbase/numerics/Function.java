package com.brinera.essbase.numerics;

/**
 * A real function of several variables. Used as an objective and, for constrained minimising, as
 * a constraint that holds where its value is >= 0.
 */
public abstract interface Function
{
  /**
   * The number of variables, which is the length of x that value expects.
   */
  public abstract int dim();

  public abstract double value(double[] x);
}
