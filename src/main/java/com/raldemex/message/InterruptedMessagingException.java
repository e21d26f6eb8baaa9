package com.raldemex.message;

/**
 * Thrown when a blocking messaging call is interrupted.
 */
public class InterruptedMessagingException extends MessagingException
{
	public InterruptedMessagingException(String message)
	{
		super(message);
	}

	public InterruptedMessagingException(String message, Throwable cause)
	{
		// The cause keeps the original interruption visible to the caller.
		super(message, cause);
	}
}
