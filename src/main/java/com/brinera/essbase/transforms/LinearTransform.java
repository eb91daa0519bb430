/*
 * Starts as the identity with slope 1 and intercept 0; getInverse solves slope * x + intercept =
 * value for x.
 */
package com.brinera.essbase.transforms;

/** slope * value + intercept. */
public class LinearTransform extends BaseTransform {
  public LinearTransform() {
    super("Linear", new String[] {"slope", "intercept"}, new double[] {1, 0});
  }

  public double getValue(double value) {
    return m_values[0] * value + m_values[1];
  }

  public double getInverse(double value) {
    return (value - m_values[1]) / m_values[0];
  }
}
