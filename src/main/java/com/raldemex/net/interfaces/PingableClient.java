package com.raldemex.net.interfaces;

import com.raldemex.util.CompoundException;

/**
 * A connection to a server that can be pinged to check that the server is still there.
 */
public interface PingableClient
{
	/**
	 * Checks that the server answers.
	 *
	 * @throws CompoundException if the server cannot be reached or does not answer
	 */
	public void ping() throws CompoundException;
}
