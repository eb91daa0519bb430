/*
 * Starts one CubeServer over the example basket cube and builds the AssocRule model "rules" once,
 * before any test. Each test then sends text requests against that shared model. The tests cover
 * querying the model's rules, applying it (written to cube member Predicted) and testing it. They
 * also export the model and import it as a new one whose predictions go to member Imported. The
 * tests depend on the build in build(), and the import test depends on assoc-apply.xml naming its
 * output member [Predicted].
 */
package com.brinera.essbase.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.CubeServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AssocRule's jobs through the framework on the example basket cube (six cases): support 0.3,
 * confidence 0.7 give 13 rules.
 */
class AssocRuleJobsTest {
	static final String EX = "examples/datamining/";
	/**
	 * Each line is case, member, value: the predicted item of five cases at score 0.75, as "cells"
	 * prints them.
	 */
	static final String PREDICTED = "b1,diapers,Predicted,0.75\nb2,milk,Predicted,0.75\nb3,bread,Predicted,0.75\n"
		+ "b5,beer,Predicted,0.75\nb6,diapers,Predicted,0.75\n";

	@TempDir
	static Path dir;

	@BeforeAll
	static void build() {
		assertEquals(0, CubeServer.start(dir.resolve("home").toString(), new String[] {EX + "Shop.Basket.csv"}));
		String reply = CubeServer.request("createModel AssocRule rules Shop.Basket @" + EX + "assoc-build.xml");
		// A build that fails still returns a reply, so its session code is checked here and every
		// later test can rely on the model existing.
		assertTrue(reply.contains("executeSession: 0"), reply);
	}

	/** The cell values of a query reply, in cell order. */
	static double[] values(String reply) {
		// Splitting on the double-value tag leaves the reply's preamble as piece 0. Each later
		// piece starts with one number up to its newline, so there are pieces minus one values.
		String[] cells = reply.split("<value xsi:type='xsd:double'>\n");
		double[] values = new double[cells.length - 1];
		for (int i = 1; i < cells.length; i++)
			values[i - 1] = Double.parseDouble(cells[i].split("\n")[0]);
		return values;
	}

	@Test
	void theBuiltModelHoldsTheRulesAboveSupportAndConfidence() {
		// the Field members Support and Confidence of each rule in turn
		double[] figures = values(CubeServer.request("queryModel rules Rules"));
		// 13 rules times the two fields Support and Confidence give 26 values, paired as Support
		// then Confidence.
		assertEquals(26, figures.length);
		for (int i = 0; i < 26; i += 2)
			assertTrue(figures[i] >= 0.3 && figures[i + 1] >= 0.7);
		// all model accessors at once: Items (2 sides x 6 items x 13 rules), Rules and Cases, no two cells on one ordinal
		String[] cells = CubeServer.request("queryModel rules").split("<Cell CellOrdinal='");
		Set<String> ordinals = new HashSet<>();
		for (int i = 1; i < cells.length; i++)
			assertTrue(ordinals.add(cells[i].substring(0, cells[i].indexOf('\''))), cells[i]);
		// 2 sides times 6 items times 13 rules give 156 Items cells. Add 26 Rules cells and 1
		// Cases cell for 183 distinct ordinals.
		assertEquals(156 + 26 + 1, ordinals.size());
	}

	@Test
	void applyWritesThePredictedItems() {
		assertTrue(CubeServer.request("createResult rules r1 apply Shop.Basket @" + EX + "assoc-apply.xml").contains("executeSession: 0"));
		assertTrue(CubeServer.request("cells Shop.Basket Predicted").endsWith("cells: Shop.Basket\n" + PREDICTED));
	}

	@Test
	void testWritesTheShareOfFiredRulesThatHoldAndOfCasesCovered() {
		assertTrue(CubeServer.request("createResult rules t1 test Shop.Basket @" + EX + "assoc-test.xml").contains("executeSession: 0"));
		double[] test = values(CubeServer.request("queryResult t1 test Test"));
		assertEquals(0.825, test[0], 1e-12);
		assertEquals(1, test[1], 0);
	}

	@Test
	void anExportedModelImportedAsNewAppliesAlike() throws Exception {
		String export = CubeServer.request("exportModel rules");
		String pmml = export.substring(export.indexOf("<PMML"));
		// Splitting on the rule tag gives one piece more than there are tags, so this counts the
		// 13 exported rules.
		assertEquals(13, pmml.split("<AssociationRule ").length - 1);
		File file = dir.resolve("rules.pmml").toFile();
		Files.write(file.toPath(), pmml.getBytes("UTF-8"));
		String reply = CubeServer.request("importModel AssocRule imported Shop.Basket @" + file);
		assertTrue(reply.contains("import: 0"), reply);
		// the imported model writes its predictions beside those of the built one
		String spec = new String(Files.readAllBytes(new File(EX + "assoc-apply.xml").toPath()), "UTF-8");
		File again = dir.resolve("again.xml").toFile();
		// Renaming the output member keeps the imported model's writes apart from Predicted, so
		// both sets can be compared.
		Files.write(again.toPath(), spec.replace("[Predicted]", "[Imported]").getBytes("UTF-8"));
		assertTrue(CubeServer.request("createResult imported r2 apply Shop.Basket @" + again).contains("executeSession: 0"));
		assertTrue(CubeServer.request("cells Shop.Basket Imported").endsWith("cells: Shop.Basket\n" + PREDICTED.replace("Predicted", "Imported")));
	}
}
