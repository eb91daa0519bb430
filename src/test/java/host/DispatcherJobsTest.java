/*
 * Runs the Dispatcher's catalogue jobs through CubeServer's text requests on one Sample.Basic
 * cube, started once in a temporary home: algorithm registration, object lists, templates, PMML
 * files, renaming, dropping, cleaning the framework and the session log. Each request passes
 * through expect, which checks that every line of the expected text occurs somewhere in the reply,
 * and id reads a session number from a reply. The server is static and shared by all tests, so the
 * Logit registration made at start is global state; cleansTheFramework removes it and registers it
 * again at its end, so tests run after it still find Logit.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinera.essbase.datamining.Algorithm;
import com.brinera.essbase.datamining.DataProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Dispatcher's own jobs, requested from host.CubeServer. */
class DispatcherJobsTest {

	static final String EXAMPLE = "examples/datamining/";
	static final String LOGIT = "com.brinera.essbase.algorithms.Logit";

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() {
		assertEquals(0, CubeServer.start(dir.resolve("home").toString(), new String[] { EXAMPLE + "Sample.Basic.csv" }));
		expect("registerAlgorithm: 0", "registerAlgorithm Logit " + LOGIT + " true");
	}

	/** Serves the request and checks that its output holds every given text. */
	static String expect(String texts, String request) {
		String out = CubeServer.request(request);
		// Each expected line is searched for on its own, so the order of the lines in the reply is
		// not checked.
		for (String text : texts.split("\n"))
			assertTrue(out.contains(text), out);
		return out;
	}

	static int id(String out, String call) {
		// For the reply "createResult: 17\n" and the call createResult, at points just past ": ",
		// and the text up to the next newline parses to 17.
		int at = out.indexOf(call + ": ") + call.length() + 2;
		return Integer.parseInt(out.substring(at, out.indexOf('\n', at)));
	}

	@Test
	void registersAndDeregistersAnAlgorithm() {
		expect("registerAlgorithm: 0", "registerAlgorithm Dummy com.brinera.essbase.algorithms.DummyAlgorithm true");
		expect("Logit | regression | " + LOGIT + "\nDummy | clustering | com.brinera.essbase.algorithms.DummyAlgorithm",
				"getObjectList 1");
		expect("deregisterAlgorithm: 0", "deregisterAlgorithm Dummy");
		// expect can only prove that a text is present, so absence is checked on the raw reply.
		assertFalse(CubeServer.request("getObjectList 1").contains("DummyAlgorithm"));
	}

	@Test
	void refusesAClassThatIsNotAnAlgorithmAndAnInvalidSignature() {
		// java.lang.String is refused with -1203005 because it is not an Algorithm; BadSignature
		// below is an Algorithm, so it gets past that check and fails on its signature with
		// -1203006 instead.
		expect("registerAlgorithm: -1203005\nis not a valid data mining algorithm class",
				"registerAlgorithm NotOne java.lang.String");
		// The nested class is named by its binary name, with $, so that it can be loaded by name.
		expect("registerAlgorithm: -1203006\nInvalid algorithm signature format",
				"registerAlgorithm Bad host.DispatcherJobsTest$BadSignature");
	}

	@Test
	void listsObjectsOfEveryKindAndGetsTheBuildTemplate() throws Exception {
		expect("executeSession: 0", "createModel Logit m3 Sample.Basic @" + EXAMPLE + "build.xml");
		expect("executeSession: 0", "createResult m3 r3 apply Sample.Basic @" + EXAMPLE + "apply.xml");
		// A score_deploy_cube session answers 1203167 instead of 0 and stays open, which is why it
		// shows in the list of kind 5 and is stopped further down.
		int score = id(expect("executeSession: 1203167",
				"createResult m3 s3 score_deploy_cube Sample.Basic @" + EXAMPLE + "score.xml"), "createResult");
		expect("saveTaskTemplate: 0", "saveTaskTemplate t3 @" + EXAMPLE + "build.xml");
		// A minimal PMML document is enough for savePmmlFile to store it.
		Path pmml = Files.write(dir.resolve("p3.xml"), "<PMML version='2.0'/>".getBytes("UTF-8"));
		expect("savePmmlFile: 0", "savePmmlFile p3.xml @" + pmml);

		// The kinds asked for: 1 algorithms, 2 transforms, 3 models, 4 results of a mode, 5 open
		// sessions, 6 task templates of a mode, 7 accessors of a model, 8 accessors of a result, 9
		// task modes of an algorithm, 10 PMML files.
		expect("Logit | regression | " + LOGIT, "getObjectList 1");
		expect("Exp | com.brinera.essbase.transforms.ExpTransform | ", "getObjectList 2");
		expect("m3 | Logit | Sample.Basic | ", "getObjectList 3 -");
		expect("r3 | m3 | apply | Sample.Basic | ", "getObjectList 4 - apply");
		expect(score + " | m3 | score_deploy_cube | Sample.Basic | admin", "getObjectList 5");
		expect("t3 | Logit | build | ", "getObjectList 6 - build");
		expect("Intercept | \nSlope | \nSeparator | ", "getObjectList 7 m3");
		expect("Predictor | \nApplyTarget | ", "getObjectList 8 r3 apply");
		expect("build | \napply | \ntest | ", "getObjectList 9 Logit");
		// The reply opens with the number of objects, then one name a line.
		expect("getObjectList: 1\n", "getObjectList 10 -");
		expect("p3.xml\n", "getObjectList 10 -");
		expect("stopSession: 0", "stopSession " + score);

		expect("getAlgorithmTemplate: done\n<task algorithm='Logit' class='" + LOGIT
				+ "' mode='build'\n<accessor mode='read' name='Predictor' role='predictor'", "getAlgorithmTemplate Logit build");
	}

	@Test
	void savesGetsAndDropsTaskTemplatesAndPmmlFiles() throws Exception {
		expect("saveTaskTemplate: 0", "saveTaskTemplate t4 @" + EXAMPLE + "build.xml");
		// The saved template is build.xml itself, so its predictor set {[x1],[x2]} comes back.
		expect("getTaskTemplate: done\n{[x1],[x2]}", "getTaskTemplate t4 build");
		expect("dropTaskTemplate: 0", "dropTaskTemplate t4 build");
		expect("getTaskTemplate: failed\nmessages: 1203030 |", "getTaskTemplate t4 build");

		Path pmml = Files.write(dir.resolve("p4.xml"), "<PMML version='2.0'><Header/></PMML>".getBytes("UTF-8"));
		expect("savePmmlFile: 0", "savePmmlFile p4.xml @" + pmml);
		expect("getPmmlFile: done\n<PMML version='2.0'><Header/></PMML>", "getPmmlFile p4.xml");
		expect("dropPmmlFile: 0", "dropPmmlFile p4.xml");
		expect("getPmmlFile: failed", "getPmmlFile p4.xml");
	}

	@Test
	void renamesDropsAndNamesTheClassOfObjects() {
		expect("executeSession: 0", "createModel Logit m5 Sample.Basic @" + EXAMPLE + "build.xml");
		expect("executeSession: 0", "createResult m5 r5 apply Sample.Basic @" + EXAMPLE + "apply.xml");
		// The second argument gives the kind of object (0 algorithm, 1 model, 3 result with its
		// mode), and each resolves to the Logit class that built it.
		expect("getClassName: " + LOGIT, "getClassName Logit 0");
		expect("getClassName: " + LOGIT, "getClassName m5 1");
		expect("getClassName: " + LOGIT, "getClassName r5 3 apply");

		// The renames compose: Sample.Basic first becomes Sample.Other, then the application part
		// Sample becomes Renamed, so m5 and r5 end on Renamed.Other.
		expect("renameObjects: 0", "renameObjects Sample.Basic Sample.Other true");
		expect("renameObjects: 0", "renameObjects Sample Renamed false");
		expect("m5 | Logit | Renamed.Other | ", "getObjectList 3 -");
		expect("r5 | m5 | apply | Renamed.Other | ", "getObjectList 4 - apply");

		expect("dropResult: 0", "dropResult r5 apply");
		assertFalse(CubeServer.request("getObjectList 4 - apply").contains("r5 |"));
		expect("dropModel: 0", "dropModel m5");
		assertFalse(CubeServer.request("getObjectList 3 -").contains("m5 |"));
	}

	@Test
	void cleansTheFramework() {
		expect("executeSession: 0", "createModel Logit m6 Sample.Basic @" + EXAMPLE + "build.xml");
		// Cleaning drops every model, the user-registered Logit and the session history, while the
		// built-in DecisionTree remains listed.
		expect("cleanFramework: 0", "cleanFramework");
		expect("getObjectList: 0\n", "getObjectList 3 -");
		String algorithms = expect("DecisionTree | ", "getObjectList 1");
		assertFalse(algorithms.contains(LOGIT), algorithms);
		expect("getSessionStatus: -1203040", "getSessionStatus 1");
		// Registering Logit again restores the state that the other tests expect.
		expect("registerAlgorithm: 0", "registerAlgorithm Logit " + LOGIT + " true");
	}

	@Test
	void keepsTheLogReadableAfterAMessageWithAnAmpersandAndAnOwnerWithAnApostrophe() throws Exception {
		String build = new String(Files.readAllBytes(Paths.get(EXAMPLE + "build.xml")), "UTF-8");
		// Predictor [none] makes accessor creation fail, and the accessor's name, escaped as
		// R&amp;D in the XML, brings a raw & into the error message.
		Path amp = Files.write(dir.resolve("amp.xml"), build.replace("{[x1],[x2]}", "{[x1],[none]}")
				.replace("name='Predictor' role", "name='R&amp;D' role").getBytes("UTF-8"));
		expect("Failed to create accessor R&D", "createModel Logit m7 Sample.Basic @" + amp);
		expect("user: o'neil 3", "user o'neil 3");
		expect("executeSession: 0", "createModel Logit m9 Sample.Basic @" + EXAMPLE + "build.xml");
		expect("user: admin 3", "user admin 3");
		// The entry of this last session can only be found if the log written after the ampersand
		// message and the apostrophe owner still reads back as XML.
		int next = id(expect("executeSession: 0", "createModel Logit m8 Sample.Basic @" + EXAMPLE + "build.xml"), "createModel");
		String log = new String(Files.readAllBytes(dir.resolve("home/dmf/log.xml")), "UTF-8");
		assertTrue(log.contains("<task session='" + next + "' status='0'"), log);
	}

	/** An algorithm whose signature the algorithm DTD refuses (no function). */
	public static class BadSignature implements Algorithm {
		public String getSignature() {
			return "<algorithm vendor='x'><task mode='build'/></algorithm>";
		}

		/**
		 * Registration is refused on the signature, so none of the job methods is reached; they
		 * only fill out the Algorithm interface.
		 */
		public boolean build(DataProvider provider) {
			return false;
		}

		public boolean test(DataProvider provider) {
			return false;
		}

		public boolean apply(DataProvider provider) {
			return false;
		}

		public boolean setParameterValue(String name, double value) {
			return false;
		}

		public boolean setParameterValue(String name, int value) {
			return false;
		}

		public boolean setParameterValue(String name, boolean value) {
			return false;
		}

		public boolean setParameterValue(String name, String value) {
			return false;
		}

		public String getParameterValue(String name) {
			return null;
		}
	}
}
