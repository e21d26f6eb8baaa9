package com.raldemex.engine;

/**
 * The address of an engine to attach to as an event consumer, with the channels to receive from.
 */
public class EngineConnection {
	private final String host;
	private final int port;
	private final String[] channels;

	/**
	 * @param channels the channels to receive from; none (or null) gives an empty list
	 */
	public EngineConnection(String host, int port, String... channels) {
		this.host = host;
		this.port = port;
		// The array is kept, not copied, so the caller's later changes show through getChannels().
		this.channels = channels == null ? new String[0] : channels;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The channels, never null.
	 */
	public String[] getChannels() {
		return channels;
	}
}
