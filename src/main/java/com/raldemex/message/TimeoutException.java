package com.raldemex.message;

/**
 * Thrown when the remote end does not answer in time.
 */
public class TimeoutException extends MessagingException
{
	/**
	 * A MessagingException, so handlers of that also catch timeouts.
	 */
	public TimeoutException(String message)
	{
		super(message);
	}
}
