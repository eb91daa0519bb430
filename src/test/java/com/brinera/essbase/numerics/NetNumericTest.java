/*
 * Calls Numeric and Net directly, with no server: one test checks vector distances by feature
 * name, the other checks that anneal leaves the net at its reported error.
 */
package com.brinera.essbase.numerics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NetNumericTest {

	@Test
	void vectorMeasuresCompareByAbsDiffWhenNoCompareFunctionIsSet() {
		double[] a = { 0, 0 }, b = { 3, -4 };
		Numeric euclid = new Numeric();
		euclid.setFeature("euclidean");
		// sqrt(3² + 4²) = 5.
		assertEquals(5.0, euclid.measure(a, b), 1e-12);
		Numeric chebychev = new Numeric();
		chebychev.setFeature("chebychev");
		// max(|3|, |-4|) = 4.
		assertEquals(4.0, chebychev.measure(a, b), 1e-12);
	}

	@Test
	void annealLeavesTheNetAtTheErrorItReturns() {
		double[][] x = new double[24][2], y = new double[24][1];
		for (int i = 0; i < 24; i++) {
			// A 6 by 4 grid in [0.1, 0.9], with targets 0.1 + 0.8·x1·x2 from 0.108 to 0.748.
			x[i][0] = 0.1 + 0.8 * (i % 6) / 5.0;
			x[i][1] = 0.1 + 0.8 * (i / 6) / 3.0;
			y[i][0] = 0.1 + 0.8 * x[i][0] * x[i][1];
		}
		Net net = new Net("identity", new int[] { 2, 3, 1 }, 1);
		net.setTrain(x, y);
		net.start();
		net.flaGradient(true);
		double error = net.anneal(1.0, 0.01, 4, 10, 3, 200, 0.01);
		// run evaluates the error at the current weights, which must equal anneal's result.
		assertEquals(error, net.run(), 1e-12);
	}
}
