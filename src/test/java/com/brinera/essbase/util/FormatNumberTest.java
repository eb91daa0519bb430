package com.brinera.essbase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The number text that query results carry: trailing fraction zeros go, exponent zeros stay. */
class FormatNumberTest {

	@Test
	void dropsTrailingFractionZerosOnly() {
		assertEquals("12.5", Util.formatNumber("12.500"));
		// A fraction of all zeros goes with its point, leaving "3".
		assertEquals("3", Util.formatNumber("3.0"));
		// In exponent form the ".0" before E stays.
		assertEquals("-1.0E100", Util.formatNumber("-1.0E100"));
		assertEquals("2.5E-10", Util.formatNumber("2.5E-10"));
	}
}
