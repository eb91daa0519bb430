package com.brinera.essbase.transforms;

/** The value raised to the parameter exponent; the inverse takes the root. */
public class PowTransform extends BaseTransform {
  public PowTransform() {
    super("Pow", new String[] {"exponent"}, new double[] {2});
  }

  public double getValue(double value) {
    return Math.pow(value, m_values[0]);
  }

  public double getInverse(double value) {
    // Exponent 2 maps -3 to 9, but the inverse gives 3, so the sign is lost.
    return Math.pow(value, 1 / m_values[0]);
  }
}
