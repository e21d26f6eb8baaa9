package com.raldemex.util;

/**
 * The base of the project's checked exceptions. It may carry a nested cause, and reports the
 * innermost one through getRootCause().
 */
public class CompoundException extends Exception
{
	public CompoundException(String message)
	{
		super(message);
	}

	public CompoundException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CompoundException(Throwable cause)
	{
		// The wrapper takes the cause's message, and a null cause gives a null message.
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public boolean hasNestedException()
	{
		return getCause() != null;
	}

	/**
	 * The deepest cause in the chain, or null when there is no nested exception.
	 */
	public Throwable getRootCause()
	{
		Throwable root = getCause();
		// A cause that names itself as its own cause ends the walk.
		while (root != null && root.getCause() != null && root.getCause() != root)
			root = root.getCause();
		return root;
	}
}
