/*
 * Starts as the identity with factor 1; getInverse divides by it, so factor 4 maps 3 to 12 and
 * back.
 */
package com.brinera.essbase.transforms;

/** The value times the parameter factor. */
public class ScaleTransform extends BaseTransform {
  public ScaleTransform() {
    super("Scale", new String[] {"factor"}, new double[] {1});
  }

  public double getValue(double value) {
    return value * m_values[0];
  }

  public double getInverse(double value) {
    return value / m_values[0];
  }
}
