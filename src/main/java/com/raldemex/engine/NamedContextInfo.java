package com.raldemex.engine;

/**
 * Information about a named context in the engine.
 */
public interface NamedContextInfo extends NameInfo {
	/**
	 * Counts and channels for one context.
	 */
	int getNumSubMonitors();
	int getQueueSize();
	String[] getChannels();
}
