package com.raldemex;

import com.raldemex.util.CompoundException;

/**
 * The base class exception of the engine client. It has one message and a list of string
 * warnings, accessible using getOtherMessages().
 */
public class EngineException extends CompoundException
{
	private final String[] otherMessages;

	public EngineException(String message)
	{
		// An empty array rather than null, so getOtherMessages() never needs a null check.
		this(message, new String[0]);
	}

	public EngineException(String message, Throwable cause)
	{
		super(message, cause);
		otherMessages = new String[0];
	}

	public EngineException(Throwable cause)
	{
		super(cause);
		otherMessages = new String[0];
	}

	public EngineException(String message, String[] warnings)
	{
		super(message);
		// A null warnings array becomes empty; any other array is kept as given, not copied.
		otherMessages = warnings == null ? new String[0] : warnings;
	}

	/**
	 * The warnings that came with the error, never null.
	 */
	public String[] getOtherMessages()
	{
		return otherMessages;
	}
}
