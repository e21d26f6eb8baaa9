package com.raldemex.engine;

/** 
 * Information about a named receiver in the engine.
 */
public interface NamedReceiverInfo extends NameInfo {
	/**
	 * Also exposes the receiver's address.
	 */
	public abstract int getQueueSize();
	public abstract String[] getChannels();
    public abstract String getAddress();
}
