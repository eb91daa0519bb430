/*
 * Maps a point's coordinate array to one double-valued measure.
 */
package com.brinera.essbase.numerics;

public interface Measure {

  public double measure( double[] point );

}
