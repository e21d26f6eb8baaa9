/*
 * Checks that fromString matches names case-insensitively, that toString gives lowercase text that
 * parses back to the same mode, and that an unknown name throws IllegalArgumentException.
 */
package com.raldemex.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests ConnectMode's text form and parsing.
 */
public class ConnectModeTest {

	@Test
	public void fromStringIgnoresCaseAndToStringIsLowerCase() {
		assertEquals(ConnectMode.LEGACY, ConnectMode.fromString("LeGaCy"));
		assertEquals(ConnectMode.PARALLEL, ConnectMode.fromString("PARALLEL"));
		assertEquals("legacy", ConnectMode.LEGACY.toString());
		assertEquals(ConnectMode.PARALLEL, ConnectMode.fromString(ConnectMode.PARALLEL.toString()));
	}

	@Test(expected = IllegalArgumentException.class)
	public void fromStringRejectsOtherValues() {
		ConnectMode.fromString("serial");
	}
}
