/*
 * Starts a server on Sample.Basic and registers Logit once for both tests. The first test builds
 * one plain model and one whose predictors pass through a transform, then compares their slopes.
 * The second test checks that a transform parameter the transform does not know makes the session
 * fail.
 */
package com.brinera.essbase.transforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.CubeServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sessions through the built-in transforms, on the example cube of the stand-in host. */
class TransformTest {
	/**
	 * Paths here are relative to the working directory, and the trailing slash lets file names be
	 * appended directly.
	 */
	static final String EX = "examples/datamining/";

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() {
		assertEquals(0, CubeServer.start(dir.resolve("home").toString(), new String[] {EX + "Sample.Basic.csv"}));
		CubeServer.request("registerAlgorithm Logit com.brinera.essbase.algorithms.Logit");
	}

	/** The two slopes a Logit model holds. */
	static double[] slopes(String model) {
		// Splitting on the opening value tag leaves the text before it in cells[0]. The first line
		// of cells[1] and of cells[2] holds each slope.
		String[] cells = CubeServer.request("queryModel " + model + " Slope").split("<value xsi:type='xsd:double'>\n");
		return new double[] {Double.parseDouble(cells[1].split("\n")[0]), Double.parseDouble(cells[2].split("\n")[0])};
	}

	@Test
	void aSessionReadsTheTransformedValues() {
		assertTrue(CubeServer.request("createModel Logit plain Sample.Basic @" + EX + "build.xml").contains("executeSession: 0"));
		// the predictors go through Scale with factor 2
		String scaled = CubeServer.request("createModel Logit scaled Sample.Basic @" + EX + "transform-build.xml");
		assertTrue(scaled.contains("executeSession: 0"), scaled);
		double[] plain = slopes("plain"), half = slopes("scaled");
		// Doubling a predictor halves the slope fitted for it; for example, 0.8 becomes 0.4.
		assertEquals(plain[0] / 2, half[0], 1e-6);
		assertEquals(plain[1] / 2, half[1], 1e-6);
	}

	@Test
	void aParameterTheTransformDoesNotKnowIsRefused() throws Exception {
		String spec = new String(Files.readAllBytes(new File(EX + "transform-build.xml").toPath()), "UTF-8");
		File bad = dir.resolve("bad.xml").toFile();
		// Renaming factor to power leaves the transform with a parameter name it does not know.
		Files.write(bad.toPath(), spec.replace("name='factor'", "name='power'").getBytes("UTF-8"));
		String reply = CubeServer.request("createModel Logit bad Sample.Basic @" + bad);
		assertTrue(reply.contains("deploySession: -1203093"), reply);
	}
}
