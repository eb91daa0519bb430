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

/** The built-in transforms through the framework, on the example cube of the stand-in host. */
class TransformTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		assertEquals(0, CubeServer.start(dir.resolve("home").toString(), new String[] {"examples/datamining/Sample.Basic.csv"}));
	}

	/** The example build spec with a transform on the Predictor accessor. */
	static String spec(String transform) throws Exception {
		String s = new String(Files.readAllBytes(new File("examples/datamining/build.xml").toPath()), "UTF-8");
		int at = s.indexOf("</accessor>");
		File f = dir.resolve("build" + transform.hashCode() + ".xml").toFile();
		Files.write(f.toPath(), (s.substring(0, at) + transform + s.substring(at)).getBytes("UTF-8"));
		return "@" + f;
	}

	/** The two slopes a Logit model holds. */
	static double[] slopes(String model) {
		String[] cells = CubeServer.request("queryModel " + model + " Slope").split("<value xsi:type='xsd:double'>\n");
		return new double[] {Double.parseDouble(cells[1].split("\n")[0]), Double.parseDouble(cells[2].split("\n")[0])};
	}

	@Test
	void aSessionReadsTheTransformedValues() throws Exception {
		CubeServer.request("registerAlgorithm Logit com.brinera.essbase.algorithms.Logit");
		assertTrue(CubeServer.request("createModel Logit plain Sample.Basic " + spec("")).contains("executeSession: 0"));
		String scaled = CubeServer.request("createModel Logit scaled Sample.Basic "
			+ spec("<transform name='Scale'><information/><parameter name='factor' type='double' value='2'/></transform>"));
		assertTrue(scaled.contains("executeSession: 0"), scaled);
		// predictors read twice as large give slopes half as large
		double[] plain = slopes("plain"), half = slopes("scaled");
		assertEquals(plain[0] / 2, half[0], 1e-6);
		assertEquals(plain[1] / 2, half[1], 1e-6);
	}

	@Test
	void aParameterTheTransformDoesNotKnowIsRefused() throws Exception {
		CubeServer.request("registerAlgorithm Logit com.brinera.essbase.algorithms.Logit");
		String reply = CubeServer.request("createModel Logit bad Sample.Basic "
			+ spec("<transform name='Scale'><information/><parameter name='power' type='double' value='2'/></transform>"));
		assertTrue(reply.contains("deploySession: -1203093"), reply);
	}
}
