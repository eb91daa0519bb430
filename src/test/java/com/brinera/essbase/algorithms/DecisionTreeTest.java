/*
 * Grows a Decision tree on 300 seeded random points labelled by a fixed rule. It encodes the tree
 * into a flat node list and rebuilds each node from the fields build stores. It then decodes the
 * list and checks that every case gets the grown tree's class. A second test checks that
 * DecisionTree refuses an unknown parameter and keeps a known one.
 */
package com.brinera.essbase.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinera.essbase.numerics.Decision;

import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class DecisionTreeTest {

	@Test
	void aTreeRebuiltFromItsStoredNodesClassifiesAsTheGrownOne() {
		Decision root = new Decision();
		double[][] cases = new double[300][];
		// Seed 1 makes the 300 cases, and so the tree, the same on every run.
		Random random = new Random(1);
		for (int i = 0; i < cases.length; i++) {
			double x = random.nextDouble() * 10, y = random.nextDouble() * 10;
			cases[i] = new double[] { x, y };
			// Classes: x below 4 is 1; otherwise y below 5 is 2, else 3.
			root.add(null, cases[i], x < 4 ? "1" : y < 5 ? "2" : "3");
		}
		Decision.grow(root, 0.25, 7L);
		String[] grown = new String[cases.length];
		for (int i = 0; i < cases.length; i++)
			grown[i] = root.classify(null, cases[i]);

		// The model accessors keep the encoded listing field by field, as build writes it.
		Vector nodes = new Vector();
		root.encode(0, nodes);
		Vector stored = new Vector();
		for (int i = 0; i < nodes.size(); i++) {
			Decision node = (Decision) nodes.get(i);
			// Each stored node carries only the fields read back from the model accessors.
			stored.add(new Decision(-1, node.attribute(), node.index(), node.value(), node.clazz(), node.terminal()));
		}
		// More than one node means the rebuilt tree has at least one split to test.
		assertTrue(stored.size() > 1);
		Decision rebuilt = Decision.decode(stored);
		for (int i = 0; i < cases.length; i++)
			assertEquals(grown[i], rebuilt.classify(null, cases[i]));
	}

	@Test
	void anUnknownParameterIsRefused() {
		DecisionTree tree = new DecisionTree();
		assertFalse(tree.setParameterValue("depth", 3));
		assertTrue(tree.setParameterValue("confidence", 0.1));
		assertEquals("0.1", tree.getParameterValue("confidence"));
	}
}
