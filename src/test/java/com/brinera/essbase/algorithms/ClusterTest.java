/*
 * Starts CubeServer on the example cluster cube and builds Cluster model k1 from build.xml before
 * any test. Tests compare the server's output with figures computed here from the cube's cells a
 * and b. CLUSTER gives the expected cluster of each point, and means() groups cases through it.
 * Apply jobs write to cube members Group and Group2, which are shared, so the round-trip test
 * re-applies k1 before comparing.
 */
package com.brinera.essbase.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.CubeServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cluster's jobs requested from host.CubeServer on examples/datamining/cluster, 18 cases k1..k18
 * around three points, case ki around point (i - 1) % 3.
 */
class ClusterTest {

	static final String EXAMPLE = "examples/datamining/cluster/";
	/** the cluster of each point: the first case's point first, then the one farthest from it */
	static final int[] CLUSTER = { 1, 3, 2 };

	@TempDir
	static Path dir;

	@BeforeAll
	static void build() {
		assertEquals(0, CubeServer.start(dir.resolve("home").toString(), new String[] { EXAMPLE + "Clust.Basic.csv" }));
		expect("executeSession: 0", "createModel Cluster k1 Clust.Basic @" + EXAMPLE + "build.xml");
	}

	static String expect(String texts, String request) {
		String out = CubeServer.request(request);
		for (String text : texts.split("\n"))
			assertTrue(out.contains(text), out);
		return out;
	}

	/** The cube's values of a measure for k1..k18. */
	static double[] cells(String measure) {
		double[] values = new double[18];
		// (?m) lets ^ and $ match each line. The number after k picks the slot, so k1 lands at
		// index 0 whatever the reply's row order.
		Matcher m = Pattern.compile("(?m)^k(\\d+)," + measure + ",(.+)$").matcher(CubeServer.request("cells Clust.Basic " + measure));
		while (m.find())
			values[Integer.parseInt(m.group(1)) - 1] = Double.parseDouble(m.group(2));
		return values;
	}

	static List<Double> values(String xml) {
		List<Double> values = new ArrayList<Double>();
		// Captures each double value, trimming the whitespace around it.
		Matcher m = Pattern.compile("<value xsi:type='xsd:double'>\\s*(\\S+)\\s*</value>").matcher(xml);
		while (m.find())
			values.add(Double.valueOf(m.group(1)));
		return values;
	}

	/** The mean of a measure over the cases around each point, by cluster. */
	static double[] means(double[] v) {
		double[] mean = new double[3];
		for (int i = 0; i < v.length; i++)
			mean[CLUSTER[i % 3] - 1] += v[i] / 6;
		return mean;
	}

	@Test
	void theQueryShowsTheMeanOfEachClusterAsItsCentre() {
		List<Double> centres = values(expect("query: done", "queryModel k1 Center"));
		double[] a = means(cells("a")), b = means(cells("b"));
		// Three clusters times two measures a and b: the values come as a then b for each cluster
		// in turn.
		assertEquals(6, centres.size());
		for (int c = 0; c < 3; c++) {
			assertEquals(a[c], centres.get(2 * c), 1e-9);
			assertEquals(b[c], centres.get(2 * c + 1), 1e-9);
		}
		// all model accessors at once: no two cells share an ordinal; the measure, then its parameters
		String out = expect("query: done", "queryModel k1");
		assertTrue(out.contains("string'>\neuclidean\n") && out.contains("string'>\nabsDiff\n"), out);
		String[] cells = out.split("<Cell CellOrdinal='");
		Set<String> ordinals = new HashSet<String>();
		for (int i = 1; i < cells.length; i++)
			assertTrue(ordinals.add(cells[i].substring(0, cells[i].indexOf('\''))), cells[i]);
		// Ten ordinals in all; the first six values are the centres above.
		assertEquals(10, ordinals.size());
		assertEquals(centres + "", values(out).subList(0, 6) + "");
		// The two values after the six centre coordinates.
		assertEquals("[2.0, 1.0]", values(out).subList(6, 8) + "");
	}

	@Test
	void applyWritesTheClusterOfEachCase() {
		expect("executeSession: 0", "createResult k1 r1 apply Clust.Basic @" + EXAMPLE + "apply.xml");
		double[] group = cells("Group");
		for (int i = 0; i < group.length; i++)
			assertEquals(CLUSTER[i % 3], group[i], 0.0, "k" + (i + 1));
	}

	@Test
	void testWritesTheMeanDistanceToTheCentres() {
		expect("executeSession: 0", "createResult k1 t1 test Clust.Basic @" + EXAMPLE + "test.xml");
		double[] a = cells("a"), b = cells("b"), ma = means(a), mb = means(b);
		double sum = 0;
		for (int i = 0; i < a.length; i++)
			sum += Math.hypot(a[i] - ma[CLUSTER[i % 3] - 1], b[i] - mb[CLUSTER[i % 3] - 1]);
		// The result is the sum over all 18 cases divided by 18.
		assertEquals(sum / a.length, values(expect("query: done", "queryResult t1 test Test")).get(0), 1e-9);
	}

	@Test
	void exportWritesAPmmlClusteringModel() {
		// Each line is one fragment that must appear somewhere in the export.
		expect("export: done\n<ClusteringModel algorithmName='Cluster' functionName='clustering' modelClass='centerBased' modelName='k1' numberOfClusters='3'>"
				+ "\n<ComparisonMeasure kind='distance'>\n<euclidean>\n<ClusteringField compareFunction='absDiff' field='b'>"
				+ "\n<Cluster name='3'>\n<Array n='2' type='real'>", "exportModel k1");
	}

	@Test
	void theExportImportedAsANewModelAssignsTheSame() throws Exception {
		String out = expect("export: done", "exportModel k1");
		Path pmml = Files.write(dir.resolve("k1.pmml"), out.substring(out.indexOf("<PMML")).getBytes("UTF-8"));
		expect("import: 0", "importModel Cluster k2 Clust.Basic @" + pmml);
		// Re-applying k1 refreshes Group here, so the comparison does not depend on which tests
		// ran before.
		expect("executeSession: 0", "createResult k1 r3 apply Clust.Basic @" + EXAMPLE + "apply.xml");
		expect("executeSession: 0", "createResult k2 r2 apply Clust.Basic @" + EXAMPLE + "apply2.xml");
		assertEquals(java.util.Arrays.toString(cells("Group")), java.util.Arrays.toString(cells("Group2")));
	}

	@Test
	void anUnknownParameterOrMeasureIsRefused() {
		Cluster cluster = new Cluster();
		// Only known names and values are taken: k is not a parameter, jaccard is not a measure,
		// minkovsky is.
		assertFalse(cluster.setParameterValue("k", 3));
		assertFalse(cluster.setParameterValue("measure", "jaccard"));
		assertTrue(cluster.setParameterValue("measure", "minkovsky"));
		assertEquals("minkovsky", cluster.getParameterValue("measure"));
	}
}
