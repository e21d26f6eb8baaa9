package com.raldemex.net.interfaces;

import com.raldemex.net.ConnectionConstants;
import com.raldemex.net.internal.GenericComponentManagementClient;
import com.raldemex.transport.management.HTTPClientConnector;

/**
 * Creates GenericComponentManagement interfaces to running components.
 */
public class GenericComponentManagementFactory
{
	/** The port a component serves management requests on by default. */
	public static final int DEFAULT_PORT = ConnectionConstants.DEFAULT_PORT;

	/**
	 * Static factory only, never instantiated.
	 */
	private GenericComponentManagementFactory()
	{
	}

	/**
	 * Creates the management interface of the component at host:port. No request is made until
	 * a method of the interface is called.
	 *
	 * @param host the host the component runs on
	 * @param port the port the component listens on
	 * @return the management interface
	 * @throws GenericComponentManagementException if the interface cannot be created
	 */
	public static GenericComponentManagement createGenericComponentManagement(String host, int port)
	throws GenericComponentManagementException
	{
		// Each call builds a new client and connector; nothing is shared between interfaces
		// created for the same host and port.
		return new GenericComponentManagementClient(new HTTPClientConnector(host, port));
	}
}
