/*
 * Starts as the identity with offset 0; getInverse subtracts it, so offset 5 maps 2 to 7 and back.
 */
package com.brinera.essbase.transforms;

/** The value plus the parameter offset. */
public class ShiftTransform extends BaseTransform {
  public ShiftTransform() {
    super("Shift", new String[] {"offset"}, new double[] {0});
  }

  public double getValue(double value) {
    return value + m_values[0];
  }

  public double getInverse(double value) {
    return value - m_values[0];
  }
}
