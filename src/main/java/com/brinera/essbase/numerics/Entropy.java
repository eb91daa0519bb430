package com.brinera.essbase.numerics;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Weights per key, or per pair of keys, and the entropy of their distribution.
 */
public class Entropy {
	/**
	 * Insertion order is kept, so table() and the sums visit cells in the order they were first
	 * added.
	 */
	private Map m_table = new LinkedHashMap();

	public Entropy() {
	}

	/**
	 * Copies a table of weights per key into the cells (key, col).
	 */
	public Entropy(Map table, String col) {
		for (Iterator it = table.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			add((String) entry.getKey(), col, ((Double) entry.getValue()).doubleValue());
		}
	}

	public void add(String key, double weight) {
		Double old = (Double) m_table.get(key);
		m_table.put(key, new Double((old == null ? 0.0D : old.doubleValue()) + weight));
	}

	public void add(String row, String col, double weight) {
		// The key is a two-element List, which compares by content. The same (row, col) hits the
		// same cell, and such a key never equals a plain String key.
		Object key = Arrays.asList(new String[] { row, col });
		Double old = (Double) m_table.get(key);
		m_table.put(key, new Double((old == null ? 0.0D : old.doubleValue()) + weight));
	}

	public Map table() {
		// The live map is returned; a caller's changes alter the weights.
		return m_table;
	}

	public double mass() {
		double sum = 0.0D;
		for (Iterator it = m_table.values().iterator(); it.hasNext();)
			sum += ((Double) it.next()).doubleValue();
		return sum;
	}

	/**
	 * Entropy in nats of the cells with positive weight: log W - sum(w log w) / W.
	 */
	public double evaluate() {
		double mass = 0.0D;
		double sum = 0.0D;
		for (Iterator it = m_table.values().iterator(); it.hasNext();) {
			double w = ((Double) it.next()).doubleValue();
			// Non-positive weights are left out of both the mass and the sum.
			if (w > 0.0D) {
				mass += w;
				sum += Tools.eta(w);
			}
		}
		// An empty table, or one with no positive weight, gives 0 rather than log 0.
		return mass > 0.0D ? Math.log(mass) - sum / mass : 0.0D;
	}
}
