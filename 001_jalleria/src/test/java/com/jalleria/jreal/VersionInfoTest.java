/*
 * Pins the version string VersionInfo reports and checks which number pairs isCompatible accepts.
 */
package com.jalleria.jreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionInfoTest {

	@Test
	public void version() {
		assertEquals("4.0.0.0", VersionInfo.getVersion());
	}

	@Test
	public void compatibility() {
		// The pairs 3.9 and 4.0 are accepted, while 4.1 and 5.0 are refused.
		assertTrue(VersionInfo.isCompatible(3, 9));
		assertTrue(VersionInfo.isCompatible(4, 0));
		assertFalse(VersionInfo.isCompatible(4, 1));
		assertFalse(VersionInfo.isCompatible(5, 0));
	}
}
