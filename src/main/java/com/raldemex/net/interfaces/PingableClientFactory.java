package com.raldemex.net.interfaces;

import com.raldemex.util.CompoundException;

/**
 * Creates PingableClient connections to servers.
 */
public class PingableClientFactory
{
	/**
	 * Static factory only, never instantiated.
	 */
	private PingableClientFactory()
	{
	}

	/**
	 * Connects to the server at host:port and pings it once.
	 *
	 * @param host the host the server runs on
	 * @param port the port the server listens on
	 * @return a client that answered its first ping
	 * @throws CompoundException if the client cannot be created or the ping fails
	 */
	public static PingableClient connectToServer(String host, int port) throws CompoundException
	{
		// The management interface is returned as the PingableClient, since it offers ping().
		GenericComponentManagement client = GenericComponentManagementFactory.createGenericComponentManagement(host, port);
		// Pinging here makes an unreachable server fail at connect time rather than at the first
		// later use.
		client.ping();
		return client;
	}
}
