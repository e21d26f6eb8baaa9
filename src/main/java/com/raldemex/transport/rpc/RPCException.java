package com.raldemex.transport.rpc;

import com.raldemex.util.CompoundException;

/**
 * A failure to set up or use an RPC connection.
 */
public class RPCException extends CompoundException
{
	public RPCException(String message)
	{
		super(message);
	}

	/**
	 * The cause is kept so that getRootCause() can report the innermost failure.
	 */
	public RPCException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
