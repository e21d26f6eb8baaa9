package com.raldemex.engine;

/**
 * A monitor script to inject into the engine, held as its source text.
 */
public class MonitorScript {
	private final String text;

	public MonitorScript(String text) {
		// Stored as given; a null text is not rejected.
		this.text = text;
	}

	/**
	 * The script's source text.
	 */
	public String getText() {
		return text;
	}
}
