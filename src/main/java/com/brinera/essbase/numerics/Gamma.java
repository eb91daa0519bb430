package com.brinera.essbase.numerics;

/**
 * The Gamma function.
 */
public class Gamma {
	private static final double[] COF = { 76.18009172947146D, -86.50532032941677D,
			24.01409824083091D, -1.231739572450155D, 0.1208650973866179E-2D,
			-0.5395239384953E-5D };

	/**
	 * Returns ln Gamma(x) for x > 0 by the Lanczos series (absolute error below 2e-10).
	 */
	public static double logvalue(double x) {
		double y = x;
		double tmp = x + 5.5D;
		// tmp becomes (x + 5.5) - (x + 0.5) ln(x + 5.5).
		tmp -= (x + 0.5D) * Math.log(tmp);
		double ser = 1.000000000190015D;
		for (int j = 0; j < COF.length; j++)
			ser += COF[j] / ++y;
		// 2.5066282746310005 is sqrt(2 pi). The series gives Gamma(x + 1), so dividing by x yields
		// Gamma(x).
		return -tmp + Math.log(2.5066282746310005D * ser / x);
	}
}
