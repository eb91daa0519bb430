/*
 * Checks Util.replaceString against plain left-to-right replacement.
 */
package com.brinera.essbase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReplaceStringTest {

	@Test
	void replacesLikeAPlainReplaceAndLeavesAnEmptyMatchAlone() {
		assertEquals("ab", Util.replaceString("aabb", "ab", ""));
		// Matches do not overlap and the output is not searched again, so four brackets give two.
		assertEquals("x<<y", Util.replaceString("x<<<<y", "<<", "<"));
		assertEquals("it\\'s", Util.replaceString("it's", "'", "\\'"));
		assertEquals("abc", Util.replaceString("abc", "", "-"));
	}
}
