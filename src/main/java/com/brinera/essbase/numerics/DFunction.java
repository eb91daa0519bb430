/*
 * Adds gradients to Function, either returned as an array or written into a caller's array.
 */
package com.brinera.essbase.numerics;

public abstract interface DFunction extends Function
{
  public abstract double[] gradient(double[] x);

  public abstract double gradient(double[] x, double[] gradient);
}
