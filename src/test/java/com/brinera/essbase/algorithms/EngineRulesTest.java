/*
 * Drives the engines directly, without the server. It checks that every Regression method fits
 * exact linear data, and that Naive trains in two passes. It also checks that a Naive rebuilt from
 * the trained one's probabilities and ranges scores alike, and that a Naive without valid data
 * fails with the bundled message. Last, NaiveBayes and Regression must refuse unknown or
 * out-of-range parameters.
 */
package com.brinera.essbase.algorithms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brinera.essbase.numerics.Naive;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * The engine rules the NaiveBayes and Regression jobs rest on.
 */
class EngineRulesTest {

	@Test
	void everySolverFitsAnExactLinearModel() {
		double[][] x = { { 1, 2 }, { 2, 1 }, { 3, 5 }, { 4, 3 }, { 5, 8 }, { 6, 1 } };
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = 1 + 2 * x[i][0] - 3 * x[i][1];
		for (String method : Regression.METHODS)
			assertArrayEquals(new double[] { 1, 2, -3 }, Regression.fit(x, y, method, 1e-12), 1e-9, method);
		// too few cases for the pseudo-inverse
		assertEquals(null, Regression.fit(new double[][] { { 1, 2 } }, new double[] { 1 }, "svd", 1e-12));
	}

	@Test
	void naiveBayesSmoothsCountsAndARebuiltEngineScoresAlike() {
		Naive naive = new Naive(1, 1, 2);
		String[][] colour = { { "red" }, { "red" }, { "blue" }, { "blue" }, { "red" } };
		double[][] size = { { 0 }, { 1 }, { 8 }, { 7 }, { 6 } };
		String[] clazz = { "A", "A", "B", "B", "B" };
		for (int i = 0; i < clazz.length; i++)
			naive.pass1(colour[i], size[i], clazz[i]);
		// All cases go through pass1 before recap1, and again through pass2 before recap2.
		naive.recap1();
		for (int i = 0; i < clazz.length; i++)
			naive.pass2(colour[i], size[i], clazz[i]);
		naive.recap2();
		// ranges of [0, 8] in two: below 4, and the rest
		assertEquals(4, naive.ranges(0, 0), 0);
		assertEquals(Double.MAX_VALUE, naive.ranges(0, 1), 0);
		// (count + 1) / (class count + number of values): red in A 3/4, red in B 2/5
		assertEquals(0.75, naive.categoricProb(0, 0, 0), 1e-12);
		assertEquals(0.4, naive.categoricProb(0, 0, 1), 1e-12);
		// A holds 2 of the 5 cases.
		assertEquals(0.4, naive.classProb(0), 1e-12);

		// the model as apply reads it back from the model accessors
		Naive rebuilt = new Naive(1, 1, 2);
		// Classes and categories are added in the trained engine's order, so the indices used
		// below name the same ones.
		rebuilt.classes("A");
		rebuilt.classes("B");
		rebuilt.categories(0, "red");
		rebuilt.categories(0, "blue");
		for (int c = 0; c < 2; c++) {
			rebuilt.classProb(c, naive.classProb(c));
			for (int v = 0; v < 2; v++) {
				rebuilt.categoricProb(0, v, c, naive.categoricProb(0, v, c));
				rebuilt.ranges(0, v, naive.ranges(0, v));
				rebuilt.rangeProb(0, v, c, naive.rangeProb(0, v, c));
			}
		}
		// Green and the empty string were never seen; sizes 1 and 5 fall in different ranges, and
		// NaN is missing.
		String[][] cases = { { "red" }, { "blue" }, { "green" }, { "" } };
		for (String[] c : cases)
			for (double v : new double[] { 1, 5, Double.NaN })
				assertEquals(naive.score(c, new double[] { v }), rebuilt.score(c, new double[] { v }));
		assertEquals("A", naive.score(new String[] { "red" }, new double[] { 1 }));
		assertEquals("B", naive.score(new String[] { "blue" }, new double[] { Double.NaN }));
	}

	@Test
	void naiveBayesWithoutDataSaysSoAndUnknownParametersAreRefused() {
		// The first constructor argument is 0 here, and recap1 throws the message from the
		// numerics bundle.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new Naive(0, 1, 3).recap1());
		assertEquals(ResourceBundle.getBundle("numerics").getString("NAIVE_BAYES_NO_VALID_DATA"), e.getMessage());
		NaiveBayes bayes = new NaiveBayes();
		Regression regression = new Regression();
		// Each call names an unknown parameter or an out-of-range value, and each must be refused.
		assertFalse(bayes.setParameterValue("ranges", 4));
		assertFalse(bayes.setParameterValue("rangeCount", 0));
		assertFalse(regression.setParameterValue("method", "qr"));
		assertFalse(regression.setParameterValue("tolerance", 1e-9));
	}
}
