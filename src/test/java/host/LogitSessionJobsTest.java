/*
 * Runs the session jobs on the cube Bank.Loans with one Logit model, loans, built at start and
 * shared by every test; a second, large cube Big.Loans gives a build long enough to stop. The
 * helper values pulls doubles out of either XMLA replies or cells listings, and most tests compare
 * those numbers with the known default share of each group of six customers. The user is switched
 * only inside a test and set back to admin 3 before it ends, so the other tests keep running with
 * admin rights.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinera.essbase.dmf.Miner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The session jobs (build, apply, test, query, score, status/stop/delete, a full task
 * spec, DummyAlgorithm) requested from host.CubeServer on the cube Bank.Loans: four groups of six
 * customers whose default shares are 1/3, 2/3, 1/6 and 1/2.
 */
class LogitSessionJobsTest {

	static final String EXAMPLE = "examples/datamining/loans/";
	/**
	 * Customer index i belongs to group i / 6, so the ninth customer (i = 8) gets the share 2/3.
	 */
	static final double[] SHARES = {1 / 3.0, 2 / 3.0, 1 / 6.0, 1 / 2.0};

	@TempDir
	static Path dir;
	/**
	 * The session number of the build made at start, which the log test looks up.
	 */
	static int built;

	/** Starts on a fresh home with Bank.Loans and a large Big.Loans, registers, builds loans. */
	@BeforeAll
	static void start() throws Exception {
		StringBuilder big = new StringBuilder("Measures,Customer,value\n");
		// 40000 customers with three cells each; every third customer (B0, B3, ...) defaults,
		// income runs over 20..89 and debt over 5..59.
		for (int i = 0; i < 40000; i++)
			big.append("Income,B" + i + "," + (20 + i % 70) + "\nDebt,B" + i + "," + (5 + i % 55)
					+ "\nDefault,B" + i + "," + (i % 3 == 0 ? 1 : 0) + "\n");
		Path bigCube = Files.write(dir.resolve("Big.Loans.csv"), big.toString().getBytes("UTF-8"));
		assertEquals(0, CubeServer.start(dir.resolve("home").toString(),
				new String[] {EXAMPLE + "Bank.Loans.csv", bigCube.toString()}));
		expect("registerAlgorithm: 0", "registerAlgorithm Logit com.brinera.essbase.algorithms.Logit");
		expect("registerAlgorithm: 0", "registerAlgorithm Dummy com.brinera.essbase.algorithms.DummyAlgorithm");
		built = id(expect("executeSession: 0", "createModel Logit loans Bank.Loans @" + EXAMPLE + "build.xml"), "createModel");
	}

	static String expect(String texts, String request) {
		String out = CubeServer.request(request);
		for (String text : texts.split("\n"))
			assertTrue(out.contains(text), out);
		return out;
	}

	static int id(String out, String call) {
		// Unlike the parser in the other tests, this fails the test with the whole reply when the
		// call's number is missing.
		Matcher m = Pattern.compile(call + ": (\\d+)").matcher(out);
		assertTrue(m.find(), out);
		return Integer.parseInt(m.group(1));
	}

	/** The double cell values of an XMLA text, or the values of a "cells" listing. */
	static List<Double> values(String out) {
		List<Double> values = new ArrayList<Double>();
		// Group 1 takes an XMLA value on the line after xsd:double'>; group 2 takes what follows a
		// ",C<digits>," field of a cells listing, so a listing line ending in ",C03,0.33" gives
		// 0.33. Values keep the order of the text.
		Matcher m = Pattern.compile("xsd:double'>\\n(\\S+)\\n|,C\\d+,(\\S+)").matcher(out);
		while (m.find())
			values.add(Double.valueOf(m.group(1) != null ? m.group(1) : m.group(2)));
		return values;
	}

	@Test
	void buildStoresInterceptSlopesAndSeparatorsAndLogsTheSessionFinished() throws Exception {
		String log = new String(Files.readAllBytes(dir.resolve("home/dmf/log.xml")), "UTF-8");
		assertTrue(log.contains("<task session='" + built + "' status='0' mode='build'"), log);
		assertTrue(Files.exists(dir.resolve("home/dmf/dmm/loans.dmm")));
		// Intercept, two slopes, seven separator bars, all finite
		List<Double> model = values(expect("query: done", "queryModel loans"));
		assertEquals(10, model.size(), model.toString());
		for (double v : model)
			assertTrue(Math.abs(v) < 100, model.toString());
	}

	@Test
	void applyWritesEachCustomersProbabilityNearItsGroupsDefaultShareAndItsGrade() {
		expect("executeSession: 0", "createResult loans a1 apply Bank.Loans @" + EXAMPLE + "apply.xml");
		List<Double> probs = values(CubeServer.request("cells Bank.Loans Prob"));
		List<Double> grades = values(CubeServer.request("cells Bank.Loans Grade"));
		assertEquals(24, probs.size());
		for (int i = 0; i < 24; i++) {
			// This needs the listing in customer order, six customers per group, with a tolerance
			// of 0.03 around each share.
			assertEquals(SHARES[i / 6], probs.get(i), 0.03, probs.toString());
			// Seven separators cut the probabilities into eight intervals, so each grade must be a
			// whole number from 1 to 8.
			assertTrue(grades.get(i) >= 1 && grades.get(i) <= 8 && grades.get(i) % 1 == 0, grades.toString());
		}
		// without accessor names the query holds every result accessor
		String out = expect("query: done\n[Measures].[Prob]\n[Measures].[Income]", "queryResult a1 apply");
		// 96 values are 24 customers times four values each.
		assertEquals(96, values(out).size(), out);
	}

	@Test
	void anApplyMappingPredictorsByNameMatchesThemToTheModelsInAnyOrder() throws Exception {
		expect("executeSession: 0", "createResult loans n1 apply Bank.Loans @" + EXAMPLE + "apply.xml");
		List<Double> probs = values(CubeServer.request("cells Bank.Loans Prob"));
		// The predictors are given in reverse order with name mapping, so the probabilities must
		// equal those of the first apply exactly.
		String spec = new String(Files.readAllBytes(Paths.get(EXAMPLE + "apply.xml")), "UTF-8").replace(
				"{[Income],[Debt]}</expression>", "{[Debt],[Income]}</expression><mapping type='name'/>");
		Path reversed = Files.write(dir.resolve("reversed.xml"), spec.getBytes("UTF-8"));
		expect("executeSession: 0", "createResult loans n2 apply Bank.Loans @" + reversed);
		assertEquals(probs, values(CubeServer.request("cells Bank.Loans Prob")));
	}

	@Test
	void testWritesTheShareOfHitsAndTheMeanSquaredDifference() {
		expect("executeSession: 0", "createResult loans t1 test Bank.Loans @" + EXAMPLE + "test.xml");
		// hits: 4 + 4 + 5 + 3 of 24 (a probability just under 1/2 misses the 3 defaults of group 4)
		List<Double> test = values(expect("query: done", "queryResult t1 test Test"));
		assertEquals(2, test.size(), test.toString());
		assertEquals(16 / 24.0, test.get(0), 1e-12);
		// With each probability at its group's share p, the mean of (y - p)^2 over a group is p(1
		// - p): (2/9 + 2/9 + 5/36 + 1/4) / 4 = 0.2083.
		assertEquals(0.2083, test.get(1), 1e-3);
	}

	@Test
	void queryReturnsOnlyTheNamedAccessors() {
		String slope = expect("query: done\n<AxisInfo name='Predictor'>", "queryModel loans Slope");
		// The slopes sit on the Predictor axis, one per predictor, Income and Debt.
		assertEquals(2, values(slope).size());
		expect("<AxisInfo name='Intercept+Predictor+Separator'>", "queryModel loans");
	}

	@Test
	void aScoreSessionScoresRecordsUntilItIsStopped() {
		int id = id(expect("executeSession: 1203167",
				"createResult loans s1 score_deploy_cube Bank.Loans @" + EXAMPLE + "score.xml"), "createResult");
		List<Double> scores = values(expect("scoreRecord: done\n[Customer].[C03]\n[Customer].[C05]",
				"scoreRecord " + id + " @" + EXAMPLE + "record.xml"));
		assertEquals(4, scores.size(), scores.toString());
		// C03 and C05 both fall in the first group, so both probabilities lie near 1/3.
		assertEquals(SHARES[0], scores.get(0), 0.03);
		assertEquals(SHARES[0], scores.get(1), 0.03);
		expect("stopSession: 0", "stopSession " + id);
		// Once stopped, the session no longer scores.
		expect("scoreRecord: failed", "scoreRecord " + id + " @" + EXAMPLE + "record.xml");
	}

	@Test
	void aDataRecordSessionScoresEachRecordAsApplyScoresTheSameValues() throws Exception {
		expect("executeSession: 0", "createResult loans a3 apply Bank.Loans @" + EXAMPLE + "apply.xml");
		int id = id(expect("executeSession: 1203167",
				"createResult loans d1 score_deploy_data Bank.Loans @" + EXAMPLE + "data.xml"), "createResult");
		for (String customer : new String[] {"C03", "C17"}) {
			List<Double> cells = new ArrayList<Double>();
			for (String member : new String[] {"Income", "Debt", "Prob", "Grade"})
				cells.addAll(values(CubeServer.request("cells Bank.Loans " + member + " " + customer)));
			String record = "<task><accessor name='Predictor'><CellData>";
			for (int i = 0; i < 2; i++)
				record += "<Cell CellOrdinal='" + i + "'><Value xsi:type='xsd:double'>" + cells.get(i) + "</Value></Cell>";
			Path file = Files.write(dir.resolve(customer + ".xml"), (record + "</CellData></accessor></task>").getBytes("UTF-8"));
			// The two scored values must match the Prob and Grade that apply wrote for the same
			// customer.
			assertEquals(cells.subList(2, 4), values(expect("scoreRecord: done", "scoreRecord " + id + " @" + file)));
		}
		expect("stopSession: 0", "stopSession " + id);
	}

	@Test
	void startSessionRunsAFullTaskSpec() {
		// One request creates, deploys and runs the task of full.xml, whose model is loans2.
		expect("startSession: 0\ndeploySession:\nexecuteSession: 0", "startSession @" + EXAMPLE + "full.xml");
		expect("\nloans2 | ", "getObjectList 3 Bank.Loans");
	}

	@Test
	void aBuildTaskWithItsOwnXmlDeclarationBuilds() throws Exception {
		String build = new String(Files.readAllBytes(Paths.get(EXAMPLE + "build.xml")), "UTF-8");
		Path declared = Files.write(dir.resolve("declared.xml"),
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + build).getBytes("UTF-8"));
		expect("executeSession: 0", "createModel Logit declared Bank.Loans @" + declared);
	}

	@Test
	void aBuildOnAllMissingCellsReportsItsMessage() {
		// Execution gives the code as a negative number; the status gives it positive, and its
		// message fields are split by |: code, an empty field, object, mode, session and text.
		int id = id(expect("executeSession: -1203178", "createModel Logit empty Bank.Loans @" + EXAMPLE + "missing.xml"), "createModel");
		expect("getSessionStatus: 1203178\nmessages: 1203178 |  | empty | build | " + id
				+ " | Logit: no valid data to build the model from.", "getSessionStatus " + id);
	}

	@Test
	void aReadOnlyUsersBuildIsRefusedAndRecordedAsFailed() {
		expect("user: reader 1", "user reader 1");
		// The refused reply is read with request, not expect, since only its session number is
		// needed here.
		int id = id(CubeServer.request("createModel Logit refused Bank.Loans @" + EXAMPLE + "build.xml"), "createModel");
		// Switching back to admin keeps the other tests from running as a read-only user.
		expect("user: admin 3", "user admin 3");
		expect("getSessionStatus: 1203107", "getSessionStatus " + id);
	}

	@Test
	void aStopDuringABuildRecords1203045() throws Exception {
		// The trailing & runs the build in the background, so the reply is "running" and the
		// status starts at 1203050.
		int id = id(expect("executeSession: running", "createModel Logit big Big.Loans @" + EXAMPLE + "build.xml &"), "createModel");
		expect("getSessionStatus: 1203050", "getSessionStatus " + id);
		// stop once the execution has begun
		for (int i = 0; i < 5000 && Miner.getStatus(null, id, new String[6]) != 1203053; i++)
			Thread.sleep(1);
		expect("stopSession: 0", "stopSession " + id);
		expect("executeSession: -1203045", "wait " + id);
		expect("getSessionStatus: 1203045\nmessages: 1203045 |", "getSessionStatus " + id);
		// A stopped build must leave no .dms file behind for its session.
		assertTrue(!Files.exists(dir.resolve("home/dmf/dmm/" + id + ".dms")));
	}

	@Test
	void deleteSessionTakesAnOpenSessionOffTheRunningList() {
		int id = id(expect("executeSession: 1203167",
				"createResult loans s2 score_deploy_cube Bank.Loans @" + EXAMPLE + "score.xml"), "createResult");
		// The count of 1 holds because each other score test stops its own session.
		expect("getObjectList: 1\n" + id + " | ", "getObjectList 5");
		expect("deleteSession: 0", "deleteSession " + id);
		expect("getObjectList: 0", "getObjectList 5");
	}

	@Test
	void dummyAlgorithmBuildsAndAppliesButItsTestFails() {
		expect("executeSession: 0", "createModel Dummy d1 Bank.Loans @" + EXAMPLE + "dummy-build.xml");
		expect("executeSession: 0", "createResult d1 da apply Bank.Loans @" + EXAMPLE + "dummy-apply.xml");
		// The Dummy test task fails with -1203066, and the status message names the model and the
		// session.
		int id = id(expect("executeSession: -1203066", "createResult d1 dt test Bank.Loans @" + EXAMPLE + "dummy-test.xml"), "createResult");
		expect("messages: 1203066 |  | d1 | test | " + id + " | Session " + id + ": test of d1 failed", "getSessionStatus " + id);
	}
}
