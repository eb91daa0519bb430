/*
 * Writes a cube of seven cases (k1 to k7) with thirteen members each to a temp CSV and starts
 * CubeServer on it. It builds Regression model rm and NaiveBayes model nm before any test. Task
 * specs are XML files built by task() and cube() and passed to requests as @path. Tests share the
 * server and both models. Apply jobs write predictions into the cube's empty members (yhat, pred,
 * and yhat2, pred2 for the imported copies), and assertPredictions checks either pair. The same
 * helpers drive test jobs, the lu solver on collinear predictors and the PMML export/import round
 * trip, including imports that must fail.
 */
package com.brinera.essbase.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.CubeServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issues 9 and 11: the jobs of NaiveBayes and Regression requested from host.CubeServer on a cube
 * of seven cases: x1, x2 and y = 1 + 2 x1 - 3 x2 for Regression (and x3 = 2 x1);
 * colour (text), size and class for NaiveBayes (k7 has no class; truth is class, and B for k7).
 */
class BayesRegressionJobsTest {

	static final String[] CASES = { "k1,1,2,red,1,A", "k2,2,1,red,2,A", "k3,3,5,red,3,A", "k4,4,3,blue,7,B",
			"k5,5,8,blue,9,B", "k6,6,1,red,9,B", "k7,7,4,blue,2," };

	@TempDir
	static Path dir;

	@BeforeAll
	static void startAndBuild() throws Exception {
		StringBuilder cube = new StringBuilder("Case,Measure,value\n");
		for (String c : CASES) {
			// The -1 limit keeps the trailing empty field of k7, so v[5] is "" instead of the
			// array ending one short.
			String[] v = c.split(",", -1);
			// For k1 (x1 1, x2 2): y = 1 + 2 - 6 = -3.
			double y = 1 + 2 * Double.parseDouble(v[1]) - 3 * Double.parseDouble(v[2]);
			// Empty members give the apply jobs cells to write into. truth differs from class only
			// for k7, which has no class. x3 = 2 x1 makes x3 collinear with x1 for the lu test.
			String[][] cells = { { "x1", v[1] }, { "x2", v[2] }, { "y", "" + y }, { "colour", v[3] }, { "size", v[4] },
					{ "class", v[5] }, { "truth", v[0].equals("k7") ? "B" : v[5] }, { "yhat", "" }, { "yhat2", "" },
					{ "pred", "" }, { "pred2", "" }, { "label", "" }, { "x3", "" + 2 * Double.parseDouble(v[1]) } };
			for (String[] cell : cells)
				cube.append(v[0]).append(',').append(cell[0]).append(',').append(cell[1]).append('\n');
		}
		// The requests below address this cube as Mine.Data.
		Path csv = Files.write(dir.resolve("Mine.Data.csv"), cube.toString().getBytes("UTF-8"));
		assertEquals(0, CubeServer.start(dir.resolve("home").toString(), new String[] { csv.toString() }));
		// both are registered at the first start, under the function names of dmf/Signature.java
		expect("NaiveBayes | classification | com.brinera.essbase.algorithms.NaiveBayes\n"
				+ "Regression | regression | com.brinera.essbase.algorithms.Regression", "getObjectList 1");
		expect("executeSession: 0", "createModel Regression rm Mine.Data @" + task("Regression", "build", "",
				"<parameter name='method' type='enum' value='cholesky'/>" + cube("read", "Predictor", "{[x1],[x2]}")
						+ cube("read", "Target", "{[y]}")));
		expect("executeSession: 0", "createModel NaiveBayes nm Mine.Data @" + task("NaiveBayes", "build", "",
				"<parameter name='rangeCount' type='integer' value='2'/>" + cube("read", "Predictor", "{[colour],[size]}")
						+ cube("read", "Target", "{[class]}")));
	}

	/**
	 * Every line of texts must appear somewhere in the reply. The reply is returned so callers can
	 * parse values from it.
	 */
	static String expect(String texts, String request) {
		String out = CubeServer.request(request);
		for (String text : texts.split("\n"))
			assertTrue(out.contains(text), out);
		return out;
	}

	/** A task spec written to a file; the file's path. */
	static String task(String algorithm, String mode, String model, String body) throws Exception {
		// The settings are written missingTreatment first, then language;
		// buildsWithTheLanguageSettingFirst relies on this exact text to swap them.
		String spec = "<task algorithm='" + algorithm + "' class='com.brinera.essbase.algorithms." + algorithm
				+ "' mode='" + mode + "' model='" + model + "'><setting name='missingTreatment' value='NaN'/>"
				+ "<setting name='language' value='mdx'/>" + body + "</task>";
		// The file is named from algorithm, mode and model, so a second call with the same three
		// (for example Regressionbuild.xml) overwrites the first.
		return Files.write(dir.resolve(algorithm + mode + model + ".xml"), spec.getBytes("UTF-8")).toString();
	}

	/** An accessor on the cube: its domain (named after it, Target for ApplyTarget) and the cases. */
	static String cube(String mode, String name, String members) {
		boolean predictor = name.equals("Predictor");
		// Only Predictor keeps its own name as domain; any other accessor, ApplyTarget included,
		// gets the domain name Target.
		return "<accessor mode='" + mode + "' name='" + name + "' role='" + (predictor ? "predictor" : "target")
				+ "' type='numerical'><domain name='" + (predictor ? name : "Target") + "' type='attribute'><expression>" + members
				+ "</expression></domain><domain name='Sequence' type='sequence'><expression>[Case].Members"
				+ "</expression></domain><domain name='External' type='external'><expression></expression></domain>"
				+ "<anchor><expression></expression></anchor></accessor>";
	}

	static String apply(String algorithm, String model, String output) throws Exception {
		// Each algorithm reads the predictors it was built on, and ApplyTarget writes to the
		// member named by output.
		return task(algorithm, "apply", model, cube("read", "Predictor", algorithm.equals("Regression") ? "{[x1],[x2]}"
				: "{[colour],[size]}") + cube("write", "ApplyTarget", "{[" + output + "]}"));
	}

	static List<Double> values(String out) {
		List<Double> values = new ArrayList<Double>();
		// Only a sign, digits, a point and E are taken after a double tag, so plain and exponent
		// forms both parse.
		Matcher m = Pattern.compile("xsd:double'>\\s*([-0-9.E]+)").matcher(out);
		while (m.find())
			values.add(Double.valueOf(m.group(1)));
		return values;
	}

	/** The cube's cells of a member, one value a case. */
	static List<Double> cells(String member) {
		List<Double> values = new ArrayList<Double>();
		for (String line : CubeServer.request("cells Mine.Data " + member).split("\n"))
			if (line.startsWith("k"))
				values.add(Double.valueOf(line.substring(line.lastIndexOf(',') + 1)));
		return values;
	}

	/** The language setting may come before the missing treatment. */
	@Test
	void buildsWithTheLanguageSettingFirst() throws Exception {
		// Writes a normal build spec, reads it back and swaps the two settings by exact text
		// match.
		String spec = new String(Files.readAllBytes(dir.resolve(task("Regression", "build", "", cube("read", "Predictor",
				"{[x1],[x2]}") + cube("read", "Target", "{[y]}")))), "UTF-8").replace("<setting name='missingTreatment' "
				+ "value='NaN'/><setting name='language' value='mdx'/>", "<setting name='language' value='mdx'/>"
				+ "<setting name='missingTreatment' value='NaN'/>");
		expect("executeSession: 0", "createModel Regression lf Mine.Data @"
				+ Files.write(dir.resolve("languageFirst.xml"), spec.getBytes("UTF-8")));
	}

	@Test
	void queriesTheBuiltModels() {
		List<Double> b = values(expect("query: done", "queryModel rm"));
		assertEquals(1, b.get(0), 1e-9);
		assertEquals(2, b.get(1), 1e-9);
		// With y exact in x1 and x2, the coefficients come back as intercept 1, then 2 and -3.
		assertEquals(-3, b.get(2), 1e-9);
		// the classes in their first-seen order and their priors
		String out = expect("query: done", "queryModel nm Classes Prior").replaceAll("\\s", "");
		assertTrue(out.contains("xsd:string'>A<") && out.contains("xsd:string'>B<"), out);
		// k7 has no class, so six cases count, three A and three B: each prior is 3/6 = 0.5.
		assertEquals("[0.5, 0.5]", values(out).toString());
	}

	/** The predictions of both models, written to the cube's members yhat and pred (+ suffix). */
	static void assertPredictions(String suffix) {
		List<Double> yhat = cells("yhat" + suffix);
		for (int i = 0; i < CASES.length; i++) {
			String[] v = CASES[i].split(",");
			// Regression predictions must equal the generating formula case by case.
			assertEquals(1 + 2 * Double.parseDouble(v[1]) - 3 * Double.parseDouble(v[2]), yhat.get(i), 1e-9);
		}
		// k7 (blue, 2): A .5 * 1/5 * 4/5 = .08 over B .5 * 3/5 * 1/5 = .06
		expect("k1,P,A\nk2,P,A\nk3,P,A\nk4,P,B\nk5,P,B\nk6,P,B\nk7,P,A".replace("P", "pred" + suffix),
				"cells Mine.Data pred" + suffix);
	}

	@Test
	void appliesTheModelsToTheCube() throws Exception {
		expect("executeSession: 0", "createResult rm ra apply Mine.Data @" + apply("Regression", "rm", "yhat"));
		expect("executeSession: 0", "createResult nm na apply Mine.Data @" + apply("NaiveBayes", "nm", "pred"));
		assertPredictions("");
	}

	/** A categorical output goes to result storage, not the cube; queryResult reads it there. */
	@Test
	void queriesACategoricalApplyOutput() throws Exception {
		expect("executeSession: 0", "createResult nm nc apply Mine.Data @" + task("NaiveBayes", "apply", "nm",
				cube("read", "Predictor", "{[colour],[size]}") + cube("write", "ApplyTarget", "{[label]}")
						.replace("numerical", "categorical")));
		// Class labels come back as string values in case order; they are joined into one word to
		// compare.
		Matcher m = Pattern.compile("xsd:string'>\\s*(\\w+)").matcher(expect("query: done", "queryResult nc apply ApplyTarget"));
		String classes = "";
		while (m.find())
			classes += m.group(1);
		// Same labels as the pred member: k7 gets A.
		assertEquals("AAABBBA", classes);
	}

	@Test
	void testsTheModelsAgainstATarget() throws Exception {
		String test = "<accessor mode='write' name='Test' type='numerical'><domain name='Test' type='internal'>"
				+ "<expression></expression></domain><domain name='External' type='external'><expression></expression>"
				+ "</domain></accessor>";
		// The Test accessor writes its figures to result storage, read back by queryResult.
		expect("executeSession: 0", "createResult rm rt test Mine.Data @" + task("Regression", "test", "rm",
				cube("read", "Predictor", "{[x1],[x2]}") + cube("read", "Target", "{[y]}") + test));
		List<Double> figures = values(expect("query: done", "queryResult rt test Test"));
		// y is exact in x1 and x2, so the first figure is zero to within rounding.
		assertEquals(0, figures.get(0), 1e-9);
		assertEquals(1, figures.get(1), 1e-12);
		expect("executeSession: 0", "createResult nm nt test Mine.Data @" + task("NaiveBayes", "test", "nm",
				cube("read", "Predictor", "{[colour],[size]}") + cube("read", "Target", "{[truth]}") + test));
		// Predictions AAABBBA against truth AAABBBB agree on six of seven cases; only k7 differs.
		assertEquals(6.0 / 7, values(expect("query: done", "queryResult nt test Test")).get(0), 1e-12);
	}

	/** The lu method on the singular normal equations of x1, x2, x3 falls back to the SVD solution. */
	@Test
	void luFitsCollinearPredictorsExactly() throws Exception {
		// x3 = 2 x1 makes the normal equations singular, so lu cannot solve them directly.
		String body = cube("read", "Predictor", "{[x1],[x2],[x3]}") + cube("read", "Target", "{[y]}");
		expect("executeSession: 0", "createModel Regression rl Mine.Data @" + task("Regression", "build", "",
				"<parameter name='method' type='enum' value='lu'/>" + body));
		expect("executeSession: 0", "createResult rl rlt test Mine.Data @" + task("Regression", "test", "rl", body
				+ "<accessor mode='write' name='Test' type='numerical'><domain name='Test' type='internal'><expression>"
				+ "</expression></domain><domain name='External' type='external'><expression></expression></domain></accessor>"));
		// The first test figure is zero only if the fallback fits y exactly despite the
		// collinearity.
		assertEquals(0, values(expect("query: done", "queryResult rlt test Test")).get(0), 1e-9);
	}

	@Test
	void exportsImportsAsANewModelAndAppliesItAlike() throws Exception {
		// Per job: algorithm, model to export, output member for the copy, and a fragment the
		// export must contain.
		String[][] jobs = { { "Regression", "rm", "yhat", "<NumericPredictor coefficient='" },
				{ "NaiveBayes", "nm", "pred", "<DiscretizeBin binValue='1'>" } };
		for (String[] job : jobs) {
			String out = expect("export: done\n" + job[3], "exportModel " + job[1]);
			// The reply has a status line before the PMML, so only the text from <PMML on is
			// saved.
			Path pmml = Files.write(dir.resolve(job[1] + ".pmml"), out.substring(out.indexOf("<PMML")).getBytes("UTF-8"));
			// The copy is named with suffix 2 (rm2, nm2) and applied to members yhat2 and pred2.
			expect("import: 0", "importModel " + job[0] + " " + job[1] + "2 Mine.Data @" + pmml);
			expect("executeSession: 0", "createResult " + job[1] + "2 " + job[1] + "a2 apply Mine.Data @"
					+ apply(job[0], job[1] + "2", job[2] + "2"));
		}
		assertPredictions("2");
		// a table the import does not take (a categorical predictor) fails the import
		String rm = new String(Files.readAllBytes(dir.resolve("rm.pmml")), "UTF-8").replace("</RegressionTable>",
				"<CategoricalPredictor name='colour' value='red' coefficient='1'/></RegressionTable>");
		expect("import: -1203067", "importModel Regression bad Mine.Data @" + Files.write(dir.resolve("bad.pmml"), rm.getBytes("UTF-8")));
		// a PMML without the algorithm's model element is refused, not read into a null model
		for (String algorithm : new String[] { "NaiveBayes", "AssocRule" })
			expect("import: -1203067\nimport failed", "importModel " + algorithm + " other Mine.Data @" + dir.resolve("rm.pmml"));
	}
}
