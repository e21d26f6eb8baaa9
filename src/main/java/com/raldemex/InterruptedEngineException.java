package com.raldemex;

/**
 * Thrown when the thread was interrupted while waiting for the engine.
 */
public class InterruptedEngineException extends EngineException
{
	public InterruptedEngineException(String message)
	{
		super(message);
	}

	/**
	 * sendEvents passes the InterruptedException as cause, after restoring the thread's interrupt
	 * flag.
	 */
	public InterruptedEngineException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InterruptedEngineException(Throwable cause)
	{
		super(cause);
	}
}
