/*
 * Tests Util's escape and unescape round trip and its search of the classpath directories for a
 * file, including the exact message for a name found nowhere.
 */
package com.jalleria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class UtilTest {

	@Test
	public void escapeThenUnescape() {
		// Each special character must become a percent sign and two hex digits: semicolon,
		// percent, comma, space, CR, LF and tab.
		String special = "a;b%c,d e\rf\ng\th";
		String escaped = Util.escape(special);
		assertEquals("a%3Bb%25c%2Cd%20e%0Df%0Ag%09h", escaped);
		assertEquals(special, Util.unescape(escaped));
	}

	@Test
	public void locateFile() throws IOException {
		// the test classes are a directory of the classpath
		assertTrue(Util.locateFile("com/jalleria/util/UtilTest.class").endsWith("test-classes/com/jalleria/util/UtilTest.class"));
		// A name found in no classpath directory must raise IOException with the message checked
		// below.
		try {
			Util.locateFile("no-such-file.properties");
			fail("found a missing file");
		} catch (IOException e) {
			assertEquals("Properties file no-such-file.properties not found", e.getMessage());
		}
	}
}
