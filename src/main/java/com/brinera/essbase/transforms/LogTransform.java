package com.brinera.essbase.transforms;

/** The natural logarithm of the value; the inverse is e to its power. */
public class LogTransform extends BaseTransform {
  public LogTransform() {
    super("Log", new String[0], new double[0]);
  }

  public double getValue(double value) {
    // log of 0 is -Infinity and of a negative value NaN.
    return Math.log(value);
  }

  public double getInverse(double value) {
    return Math.exp(value);
  }
}
