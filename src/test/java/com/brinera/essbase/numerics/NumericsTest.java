/*
 * Checks numeric routines against known answers: the incomplete beta function and its inverse, a
 * decision tree grown on data that only the number attribute separates, and a steepest-descent
 * minimizer started where the function value is zero or below.
 */
package com.brinera.essbase.numerics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NumericsTest {

	@Test
	void betaInverseSolvesTheIncompleteBeta() {
		// B(2, 3) = 1! 2! / 4! = 1/12, from ln Gamma.
		Beta beta = new Beta(2, 3);
		assertEquals(Math.log(1.0 / 12), beta.logvalue(), 1e-9);
		// I_0.5(2, 3) = 11/16.
		assertEquals(0.6875, beta.value(0.5), 1e-7);
		assertEquals(0.5, beta.inverse(0.6875), 1e-5);
		// With both parameters 1 the incomplete beta is x itself, so the inverse of 0.25 is 0.25.
		assertEquals(0.25, new Beta(1, 1).inverse(0.25), 1e-5);
	}

	@Test
	void decisionTreeGrowsAndClassifies() {
		Decision root = new Decision();
		for (int i = 0; i < 40; i++) {
			String colour = i % 2 == 0 ? "red" : "blue";
			String clazz = i < 20 ? "lo" : "hi";
			// Colour alternates within each class, so only the number, below 20 or not, tells lo
			// from hi.
			assertTrue(root.add(new String[] { colour }, new double[] { i }, clazz));
		}
		Decision.grow(root, 0.25, 7L);
		assertEquals("lo", root.classify(new String[] { "red" }, new double[] { 3 }));
		assertEquals("hi", root.classify(new String[] { "blue" }, new double[] { 33 }));
	}

	@Test
	void steepestDescentLeavesAStartWhereTheValueIsZeroOrBelow() {
		for (final double offset : new double[] { -20, -10 }) {
			// (x - 3)^2 + (y + 1)^2 + offset is below zero, then zero, at the start (0, 0).
			DFunction bowl = new DFunction() {
				public int dim() { return 2; }
				public double value(double[] x) { return (x[0] - 3) * (x[0] - 3) + (x[1] + 1) * (x[1] + 1) + offset; }
				public double[] gradient(double[] x) { return new double[] { 2 * (x[0] - 3), 2 * (x[1] + 1) }; }
				public double gradient(double[] x, double[] g) { return 0; }
			};
			double[] x = { 0, 0 };
			new DMinimizer(bowl).antipodeMini(x, 1);
			// The bowl's lowest point is (3, -1) for any offset, and x is updated in place.
			assertEquals(3, x[0], 1e-3);
			assertEquals(-1, x[1], 1e-3);
		}
	}
}
