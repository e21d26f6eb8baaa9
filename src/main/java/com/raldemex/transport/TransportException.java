package com.raldemex.transport;

import com.raldemex.util.CompoundException;

/**
 * A failure of a management transport request.
 */
public class TransportException extends CompoundException
{
	public TransportException(String message)
	{
		super(message);
	}

	/**
	 * The cause is kept for connection failures; a failed HTTP status uses the message-only form.
	 */
	public TransportException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
