package com.raldemex.message;

/**
 * Thrown by a call on a connection that is being disconnected.
 */
public class DisconnectionInProgressException extends MessagingException
{
	public DisconnectionInProgressException(String message)
	{
		// A MessagingException, so code that catches that also catches this one.
		super(message);
	}
}
