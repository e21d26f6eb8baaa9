package com.raldemex.engine;

/**
 * Information about a named entity in the engine.
 */
public interface NameInfo {
	/**
	 * The entity's name.
	 */
	String getName();
}
