/*
 * Adds derivative access to Function1, alone or paired with the value.
 */
package com.brinera.essbase.numerics;

public abstract interface DFunction1 extends Function1
{
  public abstract double[] dvalue(double t);

  public abstract void value(double t, double[] fandprime);

  public abstract double derivative(double t);
}
