/*
 * The exception the messaging code throws, built from a message and optionally an underlying
 * cause; TimeoutException extends it.
 */
package com.raldemex.message;

import com.raldemex.util.CompoundException;

/**
 * A failure of the messaging library.
 */
public class MessagingException extends CompoundException
{
	public MessagingException(String message)
	{
		super(message);
	}

	public MessagingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
