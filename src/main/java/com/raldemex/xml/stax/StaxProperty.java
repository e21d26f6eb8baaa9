package com.raldemex.xml.stax;

/**
 * A simple value held as an item of a StaxList.
 */
public class StaxProperty {
	/**
	 * Wrapped so that a list can tell simple values from maps.
	 */
	private final String value;

	public StaxProperty(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
