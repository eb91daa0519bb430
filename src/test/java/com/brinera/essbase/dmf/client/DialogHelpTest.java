/*
 * Turns task templates printed by the server into dialog pages and checks that the edited
 * templates are accepted back. start launches the server once on Sample.Basic, registers Logit and
 * builds model m0; m0 provides the model and scoring templates. help cuts the task element out of
 * a reply and loads it into a fresh IDialogHelp in advanced or simplified mode. fill then sets
 * expressions page by page. Several tests write the resulting template to a file and send it in a
 * createModel request to prove the server takes it.
 */
package com.brinera.essbase.dmf.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import host.CubeServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DialogHelpTest {

	/**
	 * A plain directory created in start rather than a TempDir field, and shared by all tests.
	 */
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("client").toFile();
		CubeServer.start(new File(dir, "home").getPath(), new String[] { "examples/datamining/Sample.Basic.csv" });
		// Logit must be registered before any Logit template can be printed or built.
		CubeServer.request("registerAlgorithm Logit com.brinera.essbase.algorithms.Logit");
		// m0 exists only so the scoring tests can ask for its model templates.
		CubeServer.request("createModel Logit m0 Sample.Basic @examples/datamining/build.xml");
	}

	static IDialogHelp help(boolean advanced, String request) {
		String printed = CubeServer.request(request);
		IDialogHelp help = DialogHelpFactory.getDialogHelpInstance(advanced);
		// The +7 is the length of "</task>", so the closing tag is kept and any status text around
		// the element is dropped. A reply without a task element makes substring throw.
		help.setTemplate(printed.substring(printed.indexOf("<task"), printed.lastIndexOf("</task>") + 7));
		return help;
	}

	/** Fills every empty expression the way a person would, by the page's name. */
	static void fill(IDialogHelp help) {
		// Pages whose names end in Predictor, Target or Sequence get x1 and x2, y, or the case
		// members; other pages get nothing. Every page must be complete afterwards, so those other
		// pages have to be complete already.
		for (int p = 0; p < help.getPageCount(); p++) {
			IPageInfo page = help.getPageInfo(p);
			String name = page.getName();
			String expression = name.endsWith("Predictor") ? "{[x1],[x2]}"
					: name.endsWith("Target") ? "{[y]}" : name.endsWith("Sequence") ? "[Case].Members" : null;
			for (int i = 0; i < page.getItemCount(); i++) {
				IPageItem item = page.getPageItem(i);
				// Only editable Expression items are set, and setValue must accept the text.
				if (expression != null && item.isEditable() && item.getName().equals("Expression"))
					assertTrue(item.setValue(expression));
			}
			assertTrue(help.isPageComplete(p), page.getTitle());
		}
	}

	static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so pieces minus one is the occurrence count:
		// "a'b'" splits into a, b and an empty piece, giving 2. Pattern.quote makes
		// "[Case].Members" match literally.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void advancedBuildTaskIsFilledPageByPageAndAccepted() throws Exception {
		IDialogHelp help = help(true, "getAlgorithmTemplate Logit build");
		assertTrue(help.isInterfaceAdvanced());
		assertEquals(12, help.getPageCount());
		// Page 3 is the predictor page, and it stays incomplete until fill sets its expression.
		assertFalse(help.isPageComplete(3));
		assertEquals("Predictor.Predictor", help.getPageInfo(3).getName());
		fill(help);
		help.setCubeName("Sample.Basic");
		help.setModelName("m1");
		// The MaxL form must contain one \' for each ' in the template.
		assertEquals(count(help.getTemplate(), "'"), count(help.getMaxLTemplate(), "\\'"));
		Files.write(new File(dir, "task.xml").toPath(), help.getTemplate().getBytes("UTF-8"));
		String out = CubeServer.request("createModel Logit m1 Sample.Basic @" + new File(dir, "task.xml"));
		// The reply must carry a numeric createModel line and a successful session.
		assertTrue(out.matches("(?s).*createModel: \\d+\n.*executeSession: 0\n.*"), out);
	}

	@Test
	void simplifiedModeSetsTheDomainOfEveryAccessor() {
		IDialogHelp help = help(false, "getAlgorithmTemplate Logit build");
		// The simplified interface shows 7 pages where the advanced one shows 12.
		assertEquals(7, help.getPageCount());
		fill(help);
		// After fill, the case-members expression occurs exactly twice in the simplified template.
		assertEquals(2, count(help.getTemplate(), "[Case].Members"));
	}

	@Test
	void transformIsAddedAndRemoved() {
		IDialogHelp help = help(true, "getAlgorithmTemplate Logit build");
		String printed = CubeServer.request("getTransformTemplate Scale");
		// The +12 is the length of "</transform>". The Scale transform is added at index 0 on the
		// Predictor accessor.
		help.addTransform(printed.substring(printed.indexOf("<transform"), printed.lastIndexOf("</transform>") + 12), 0, "Predictor");
		assertEquals(13, help.getPageCount());
		// The added transform adds one page, and page 7 now reports type 6.
		assertEquals(6, help.getPageInfo(7).getType());
		help.removeTransform(0, "Predictor");
		// Removing the same index on the same accessor brings the count back to 12.
		assertEquals(12, help.getPageCount());
	}

	@Test
	void pagesAreFoundByAccessorName() {
		IDialogHelp help = help(true, "getAlgorithmTemplate Logit build");
		String printed = CubeServer.request("getTransformTemplate Scale");
		help.addTransform(printed.substring(printed.indexOf("<transform"), printed.lastIndexOf("</transform>") + 12), 0, "Target");
		// The same accessor's pages can be found by accessor name, by accessor and page name, as
		// its anchor, or as transform 0.
		assertEquals("Target", help.getPageInfo("Target").getName());
		assertEquals("Target.Target", help.getPageInfo("Target", "Target").getName());
		assertEquals("Target.Anchor", help.getAnchorPageInfo("Target").getName());
		assertEquals("Target.Scale", help.getTransformPageInfo("Target", 0).getName());
	}

	@Test
	void savedTaskTemplateWithAnEmptyAnchorLoadsInBothInterfaces() throws Exception {
		// A filled Regression build template is saved as a task template and then reloaded in each
		// interface.
		IDialogHelp help = help(true, "getAlgorithmTemplate Regression build");
		fill(help);
		File spec = new File(dir, "saved.xml");
		Files.write(spec.toPath(), help.getTemplate().getBytes("UTF-8"));
		CubeServer.request("saveTaskTemplate saved @" + spec);
		for (boolean advanced : new boolean[] { true, false }) {
			help = help(advanced, "getTaskTemplate saved build");
			// The saved template gives 13 pages in advanced mode and 8 in simplified mode.
			assertEquals(advanced ? 13 : 8, help.getPageCount());
			fill(help);
			help.setCubeName("Sample.Basic");
			Files.write(spec.toPath(), help.getTemplate().getBytes("UTF-8"));
			// The model name gets true or false appended, so the two loop passes create savedtrue
			// and savedfalse rather than colliding.
			String out = CubeServer.request("createModel Regression saved" + advanced + " Sample.Basic @" + spec);
			assertTrue(out.matches("(?s).*createModel: \\d+\n.*executeSession: 0\n.*"), out);
		}
	}

	@Test
	void pmmlFileIsSetAndItsModelTagRead() throws Exception {
		File pmml = new File(dir, "tree.xml");
		// A minimal PMML document whose only model element is TreeModel.
		Files.write(pmml.toPath(), "<?xml version='1.0'?><PMML version='3.0'><Header/><TreeModel functionName='classification'/></PMML>".getBytes("UTF-8"));
		IDialogHelp help = help(true, "getAlgorithmTemplate Logit build");
		assertEquals("TreeModel", help.getPmmlModelTag(pmml.getPath()));
		assertTrue(help.setPmmlFileName(pmml.getPath()));
		// After setPmmlFileName, the template carries the model tag read from the file.
		assertTrue(help.getTemplate().contains("TreeModel"));
	}

	@Test
	void scoringSpecsOfARecordAndOfCubeCases() {
		IDialogHelp help = help(true, "getModelTemplate m0 score_deploy_data");
		// A record's headers are the predictor names x1 and x2.
		assertArrayEquals(new String[] { "x1", "x2" }, help.getRecordHeaders("Predictor"));
		// An empty first cell keeps the second value in its place.
		assertTrue(help.getScoringPageInfo(0).getPageItem(2).setValue("\"2.5"));
		String spec = help.getScoringSpec();
		// Only ordinal 1 is written, so the empty first cell produces no CellOrdinal='0' entry.
		assertTrue(spec.contains("CellOrdinal='1'") && !spec.contains("CellOrdinal='0'"), spec);
		IDialogHelp again = DialogHelpFactory.getDialogHelpInstance(true);
		again.setTemplate(help.getTemplate());
		// Reloading the template shows the empty first cell as NaN, followed by the kept value.
		assertEquals("NaN\"2.5", again.getScoringPageInfo(0).getPageItem(2).getValue());

		help = help(true, "getModelTemplate m0 score_deploy_cube");
		// The cube scoring spec selects the cube's case members.
		assertTrue(help.getScoringSpec().contains("[Case].Members"));
	}

	@Test
	void scoringTemplateWithManyPredictorDomainsGetsEveryPage() {
		String printed = CubeServer.request("getModelTemplate m0 score_deploy_cube");
		String task = printed.substring(printed.indexOf("<task"), printed.lastIndexOf("</task>") + 7);
		int end = task.indexOf("</accessor>"); // end of the Predictor accessor
		String domains = "";
		for (int i = 1; i <= 8; i++)
			domains += "<domain name='P" + i + "' type='attribute'><expression>{[x1]}</expression></domain>";
		IDialogHelp help = DialogHelpFactory.getDialogHelpInstance(true);
		help.setTemplate(task.substring(0, end) + domains + task.substring(end));
		// The extra domains raise the page count to 14 and move the Predictor anchor to page 12,
		// yet there is still one scoring page.
		assertEquals(14, help.getPageCount());
		assertEquals("Predictor.Anchor", help.getPageInfo(12).getName());
		assertEquals(1, help.getScoringPageCount());
	}
}
