package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the built-in DecisionTree, requested from host.CubeServer. */
class DecisionTreeJobsTest {

	static final String EXAMPLE = "examples/datamining/tree/";

	@TempDir
	static Path dir;

	/** Starts on a fresh home (DecisionTree registers at the first start) and builds t1. */
	@BeforeAll
	static void start() throws Exception {
		// Tree.Steps: x1 = 1..9 in classes 1, 2, 3 of three cases each
		StringBuilder steps = new StringBuilder("Case,Measure,value\n");
		// (i + 2) / 3 is integer division: i = 1..3 give class 1, 4..6 class 2 and 7..9 class 3.
		// x2 is always 0, so only x1 can split.
		for (int i = 1; i <= 9; i++)
			steps.append("d" + i + ",x1," + i + "\nd" + i + ",x2,0\nd" + i + ",y," + (i + 2) / 3 + "\n");
		Path cube = Files.write(dir.resolve("Tree.Steps.csv"), steps.toString().getBytes("UTF-8"));
		// Cubes are later requested by their CSV file name without .csv: Tree.Basic and
		// Tree.Steps.
		assertEquals(0, CubeServer.start(dir.resolve("home").toString(), new String[] { EXAMPLE + "Tree.Basic.csv", cube.toString() }));
		// All tests share this one server and the model t1, so each test writes under its own
		// result name.
		expect("executeSession: 0", "createModel DecisionTree t1 Tree.Basic @" + EXAMPLE + "build.xml");
	}

	/**
	 * Each line of texts must appear somewhere in the output, in any order and not necessarily
	 * adjacent. split drops a trailing empty string, so a final newline adds no check.
	 */
	static String expect(String texts, String request) {
		String out = CubeServer.request(request);
		for (String text : texts.split("\n"))
			assertTrue(out.contains(text), out);
		return out;
	}

	/** The cells of a member, named as the cells of member y would be. */
	static String cells(String member) {
		String out = CubeServer.request("cells Tree.Basic " + member);
		// Drops the header before the first line starting with c. With no such line, indexOf gives
		// -1 and substring throws. Renaming the member lets two members with equal values compare
		// equal.
		return out.substring(out.indexOf("\nc")).replace("," + member + ",", ",y,");
	}

	@Test
	void buildStoresTheTreeThatTheQueryShows() {
		// x1 < 4 gives class 1; above it x1 < 6 gives 3, else 2: two splits, five nodes
		String out = expect("query: done\n[Node].[Node.5]\n[Field].[Threshold]", "queryModel t1 Tree");
		assertTrue(out.contains("<value xsi:type='xsd:double'>\n4\n</value>")
				&& out.contains("<value xsi:type='xsd:double'>\n6\n</value>"), out);
		// Node.5 is present and Node.6 is absent: one root, plus two children for each of the two
		// splits.
		assertTrue(!out.contains("[Node].[Node.6]"), out);
		// all model accessors at once: no two cells share an ordinal
		String[] cells = expect("query: done", "queryModel t1").split("<Cell CellOrdinal='");
		Set<String> ordinals = new HashSet<>();
		// Piece 0 is the text before the first cell. add returns false on a repeated ordinal.
		for (int i = 1; i < cells.length; i++)
			assertTrue(ordinals.add(cells[i].substring(0, cells[i].indexOf('\''))), cells[i]);
	}

	@Test
	void applyWritesTheClassOfEachCase() {
		expect("executeSession: 0", "createResult t1 a1 apply Tree.Basic @" + EXAMPLE + "apply.xml");
		// Applying t1 to the cases it was built on must give back every class of y in p.
		assertEquals(cells("y"), cells("p"));
	}

	@Test
	void anApplyWhoseTargetCellsCannotBeWrittenFails() throws Exception {
		// a target without the case axis names no whole cell of the cube: nothing can be written
		String apply = new String(Files.readAllBytes(Paths.get(EXAMPLE + "apply.xml")), "UTF-8").replace(
				"{[p]}</expression></domain>\n<domain name='Sequence' type='sequence'><expression>[Case].Members</expression></domain>",
				"{[p]}</expression></domain>");
		// The replace must match apply.xml exactly; otherwise the spec keeps the case axis.
		expect("executeSession: -1203100\nAccessor writing failed",
				"createResult t1 a5 apply Tree.Basic @" + Files.write(dir.resolve("nocase.xml"), apply.getBytes("UTF-8")));
	}

	@Test
	void testWritesTheShareOfCasesClassifiedRightAndTheirNumber() {
		expect("executeSession: 0", "createResult t1 s1 test Tree.Basic @" + EXAMPLE + "test.xml");
		// A share of 1 means every one of the 40 cases tested was classified right.
		expect("<Cell CellOrdinal='0'>\n<value xsi:type='xsd:double'>\n1\n</value>\n</Cell>\n"
				+ "<Cell CellOrdinal='1'>\n<value xsi:type='xsd:double'>\n40\n</value>", "queryResult s1 test Test");
	}

	@Test
	void aTreeBuiltOnSeparableCasesClassesEachRight() {
		expect("executeSession: 0", "createModel DecisionTree t3 Tree.Steps @" + EXAMPLE + "build.xml");
		expect("executeSession: 0", "createResult t3 s3 test Tree.Steps @" + EXAMPLE + "test.xml");
		// expect checks line by line; the share and the count are checked together
		String out = expect("query: done", "queryResult s3 test Test");
		assertTrue(out.contains("<Cell CellOrdinal='0'>\n<value xsi:type='xsd:double'>\n1\n</value>\n</Cell>\n"
				+ "<Cell CellOrdinal='1'>\n<value xsi:type='xsd:double'>\n9\n</value>"), out);
	}

	@Test
	void exportWritesTheTreeModel() {
		// The query's thresholds 4 and 6 appear as lessThan 4.0 and, on the other branch,
		// greaterOrEqual 6.0.
		expect("export: done\n<DataField dataType='double' name='[y]' optype='categorical'>\n"
				+ "<TreeModel algorithmName='DecisionTree' functionName='classification' modelName='t1'\n"
				+ "<MiningField name='[y]' usageType='predicted'>\n"
				+ "<SimplePredicate field='[x1]' operator='lessThan' value='4.0'>\n"
				+ "<SimplePredicate field='[x1]' operator='greaterOrEqual' value='6.0'>", "exportModel t1");
	}

	@Test
	void anExportedTreeImportsAsANewModelThatAppliesAlike() throws Exception {
		String out = expect("export: done", "exportModel t1");
		// a PMML file names the external PMML DTD, which must not be fetched
		String pmml = "<!DOCTYPE PMML SYSTEM 'http://www.example.org/pmml_v2_0.dtd'>\n"
				+ out.substring(out.indexOf("<PMML"), out.indexOf("</PMML>") + 7);
		// The text written here ends with "</PMML>", because the substring end adds its 7
		// characters.
		Path file = Files.write(dir.resolve("t1.pmml"), pmml.getBytes("UTF-8"));
		expect("savePmmlFile: 0", "savePmmlFile t1.pmml @" + file);
		// Only this test saves a PMML file on this server, so the list holds just t1.pmml.
		expect("getObjectList: 1\nt1.pmml\n", "getObjectList 10 -");

		expect("import: 0", "importModel DecisionTree t2 Tree.Basic @" + file);
		// Writes q, not p, so the comparison does not depend on whether the apply of t1 ran first.
		expect("executeSession: 0", "createResult t2 a2 apply Tree.Basic @" + EXAMPLE + "apply-imported.xml");
		assertEquals(cells("y"), cells("q"));
		// the imported model keeps the target's name, so it exports again
		expect("export: done\n<MiningField name='[y]' usageType='predicted'>", "exportModel t2");
	}

	@Test
	void aTreeWithLessOrEqualAndGreaterThanDoesNotImport() throws Exception {
		// Reads the example t1.pmml, not an export, and swaps both operators, so the splits no
		// longer use lessThan and greaterOrEqual.
		String pmml = new String(Files.readAllBytes(Paths.get(EXAMPLE + "t1.pmml")), "UTF-8")
				.replace("lessThan", "lessOrEqual").replace("greaterOrEqual", "greaterThan");
		expect("import: -1203067", "importModel DecisionTree t4 Tree.Basic @" + Files.write(dir.resolve("le.pmml"), pmml.getBytes("UTF-8")));
	}
}
