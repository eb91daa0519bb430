package com.brinera.essbase.dmf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.CubeServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Dispatcher's first start on an empty home, and cleanFramework back to that state. */
class FirstStartTest {
	/**
	 * Algorithms come first, then "/", then transforms, each in the order the server lists them.
	 */
	static final String BUILTINS = "AssocRule Cluster DecisionTree NaiveBayes NeuralNet Regression / Exp Log Pow Scale Shift Linear";

	@TempDir
	static Path dir;

	/** The names of the registered algorithms, then those of the transforms. */
	static String registered() {
		StringBuilder names = new StringBuilder();
		for (String kind : new String[] {"1", "2"}) {
			String[] lines = CubeServer.request("getObjectList " + kind).split("\n");
			// The first three lines of each list reply are skipped. A name is the text before the
			// first " | ".
			for (int i = 3; i < lines.length; i++)
				names.append(names.length() == 0 ? "" : " ").append(lines[i].split(" \\| ")[0]);
			names.append(kind.equals("1") ? " /" : "");
		}
		return names.toString();
	}

	/**
	 * The first start registers the built-ins; cleanFramework must then drop the added Twice and
	 * bring back exactly the same lists.
	 */
	@Test
	void aFirstStartRegistersEveryBuiltInAndCleanFrameworkRunsToItsEnd() {
		// registration stops at the first built-in that fails: all six of each means every one registered
		assertEquals(0, CubeServer.start(dir.resolve("home").toString(), new String[] {"examples/datamining/Shop.Basket.csv"}));
		assertEquals(BUILTINS, registered());
		CubeServer.request("registerTransform Twice com.brinera.essbase.transforms.ScaleTransform");
		String reply = CubeServer.request("cleanFramework");
		// "messages: done |" only appears once cleanFramework has run to its end.
		assertTrue(reply.contains("cleanFramework: 0\nmessages: done |"), reply);
		assertEquals(BUILTINS, registered());
	}
}
