package com.raldemex.engine;

/**
 * Information about a named plugin receiver in the engine.
 */
public interface NamedPluginReceiverInfo extends NameInfo {
	/**
	 * Queue size and channels for one receiver.
	 */
	int getQueueSize();
	String[] getChannels();
}
