/*
 * Builds one neural net model, n1, on the Net.Basic example cube, then checks its apply, test,
 * query, export, PMML import and parameter handling. The server and the model are set up once in
 * build, and every test shares them. Requests go through expect, which fails unless each expected
 * line of text appears somewhere in the reply. It then returns the reply so a test can parse it
 * further. cells reads one measure's per-case values back from the cube, so predictions can be
 * compared with the targets in y.
 */
package com.brinera.essbase.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.CubeServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NeuralNet's jobs requested from host.CubeServer on examples/datamining/neuralnet (y from x1, x2). */
class NeuralNetTest {

	/**
	 * The trailing slash matters because the file names are appended straight onto this prefix.
	 */
	static final String EXAMPLE = "examples/datamining/neuralnet/";

	/**
	 * Static, so the home directory and any specs or PMML written here are shared by all tests of
	 * the class.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void build() {
		// Zero means the server started; the csv supplies the cube that later requests call
		// Net.Basic.
		assertEquals(0, CubeServer.start(dir.resolve("home").toString(), new String[] { EXAMPLE + "Net.Basic.csv" }));
		// An argument of the form @path hands the server a spec file, and "executeSession: 0" in
		// the reply marks a successful session.
		expect("executeSession: 0", "createModel NeuralNet n1 Net.Basic @" + EXAMPLE + "build.xml");
	}

	/**
	 * Each newline-separated piece only has to occur somewhere in the reply, in any order. The
	 * whole reply is the failure message.
	 */
	static String expect(String texts, String request) {
		String out = CubeServer.request(request);
		for (String text : texts.split("\n"))
			assertTrue(out.contains(text), out);
		return out;
	}

	/** The cube's values of a measure by case. */
	static Map<String, Double> cells(String measure) {
		Map<String, Double> values = new TreeMap<String, Double>();
		// (?m) anchors each match to one reply line, so a line such as c12,y,0.73 maps case c12 to
		// 0.73. The measure goes into the regex unquoted. A TreeMap keeps the case keys sorted.
		Matcher m = Pattern.compile("(?m)^(c\\d+)," + measure + ",(.+)$").matcher(CubeServer.request("cells Net.Basic " + measure));
		while (m.find())
			values.put(m.group(1), Double.valueOf(m.group(2)));
		return values;
	}

	@Test
	void theQueryShowsTheLayersOfTheBuiltNet() {
		// The values 2, 4 and 1 must appear in that order, matching the two inputs, four hidden
		// neurons and one output seen in the export.
		assertTrue(expect("query: done", "queryModel n1 Layers").matches("(?s).*>\\s*2\\s*</value>.*>\\s*4\\s*</value>.*>\\s*1\\s*</value>.*"));
	}

	@Test
	void applyPredictsTheTargetOfEachCase() {
		expect("executeSession: 0", "createResult n1 r1 apply Net.Basic @" + EXAMPLE + "apply.xml");
		Map<String, Double> y = cells("y"), predicted = cells("Pred");
		// The example cube has 24 cases, and every one must receive a prediction.
		assertEquals(24, predicted.size());
		// The 0.5 tolerance only checks that each prediction tracks its target, not that the fit
		// is exact.
		for (String c : y.keySet())
			assertEquals(y.get(c), predicted.get(c), 0.5, c);
	}

	@Test
	void testWritesTheRootMeanSquaredErrorOfTheApply() {
		// The apply runs first so Pred holds predictions for the test session to score.
		expect("executeSession: 0", "createResult n1 r3 apply Net.Basic @" + EXAMPLE + "apply.xml");
		expect("executeSession: 0", "createResult n1 t1 test Net.Basic @" + EXAMPLE + "test.xml");
		// The first double value in the query reply is the error that the test result stores.
		Matcher m = Pattern.compile("<value xsi:type='xsd:double'>\\s*(\\S+)\\s*</value>").matcher(expect("query: done", "queryResult t1 test Test"));
		assertTrue(m.find());
		Map<String, Double> y = cells("y"), predicted = cells("Pred");
		double sum = 0;
		for (String c : y.keySet())
			sum += (predicted.get(c) - y.get(c)) * (predicted.get(c) - y.get(c));
		// RMSE is the square root of the mean squared error: errors of 0.1 and -0.3 over two cases
		// give sqrt((0.01+0.09)/2) ≈ 0.2236. The 1e-9 tolerance demands the same formula.
		assertEquals(Math.sqrt(sum / y.size()), Double.parseDouble(m.group(1)), 1e-9);
	}

	@Test
	void exportWritesAPmmlNeuralNetwork() {
		// The weight attribute is left open because trained weights vary between runs.
		expect("export: done\n<NeuralNetwork activationFunction='tanh' algorithmName='NeuralNet' functionName='regression' modelName='n1' numberOfLayers='2'>"
				+ "\n<NormContinuous field='x1'>\n<LinearNorm norm='0.9' orig='6.0'>\n<NeuralLayer numberOfNeurons='4'>\n<Con from='0,1' weight="
				+ "\n<NeuralLayer activationFunction='identity' numberOfNeurons='1'>\n<NeuralOutput outputNeuron='2,0'>", "exportModel n1");
	}

	@Test
	void theExportImportedAsANewModelPredictsTheSame() throws Exception {
		String out = expect("export: done", "exportModel n1");
		// The status lines in front of <PMML are cut off so the file holds only the document.
		Path pmml = Files.write(dir.resolve("n1.pmml"), out.substring(out.indexOf("<PMML")).getBytes("UTF-8"));
		expect("import: 0", "importModel NeuralNet n2 Net.Basic @" + pmml);
		// n1 is applied again so this test sets Pred itself, whatever order the tests run in.
		expect("executeSession: 0", "createResult n1 r4 apply Net.Basic @" + EXAMPLE + "apply.xml");
		expect("executeSession: 0", "createResult n2 r2 apply Net.Basic @" + EXAMPLE + "apply2.xml");
		// Exact map equality, with no tolerance, so the weights must survive the PMML text
		// unchanged.
		assertEquals(cells("Pred"), cells("Pred2"));
	}

	/** Regression (least squares of the output layer alone) is not a training method. */
	@Test
	void theMethodRegressionIsRefused() throws Exception {
		// The method parameter is inserted before the first accessor element of the build spec.
		String spec = new String(Files.readAllBytes(Paths.get(EXAMPLE + "build.xml")), "UTF-8")
				.replaceFirst("<accessor", "<parameter name='method' type='enum' value='regression'/><accessor");
		expect("deploySession: -1203093", "createModel NeuralNet n3 Net.Basic @" + Files.write(dir.resolve("regression.xml"), spec.getBytes("UTF-8")));
	}

	@Test
	void anUnknownParameterOrItemIsRefused() {
		NeuralNet net = new NeuralNet();
		// Each refused call returns false, and only the accepted anneal value is read back.
		assertFalse(net.setParameterValue("hiddenUnits", 3));
		assertFalse(net.setParameterValue("method", "newton"));
		assertFalse(net.setParameterValue("hiddenNeurons", 3.0));
		assertTrue(net.setParameterValue("method", "anneal"));
		assertEquals("anneal", net.getParameterValue("method"));
	}
}
