package com.brinera.essbase.transforms;

/** e to the power of the value; the inverse is the natural logarithm. */
public class ExpTransform extends BaseTransform {
  public ExpTransform() {
    super("Exp", new String[0], new double[0]);
  }

  public double getValue(double value) {
    return Math.exp(value);
  }

  public double getInverse(double value) {
    // log of 0 is -Infinity and of a negative value NaN.
    return Math.log(value);
  }
}
