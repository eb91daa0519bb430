/*
 * Declares probability at x, its inverse mapping, and drawing n samples.
 */
package com.brinera.essbase.numerics;

public abstract interface Cumulative
{
  public abstract double probability(double x);

  public abstract double inverse(double y);

  public abstract double[] sample(int n);
}
