package com.raldemex.util;

import java.util.logging.Level;

/**
 * The project's logger, writing through java.util.logging. Levels map as debug to FINE, info to
 * INFO, warn to WARNING, and error and fatal to SEVERE.
 */
public class Logger
{
	private final java.util.logging.Logger delegate;

	private Logger(java.util.logging.Logger delegate)
	{
		this.delegate = delegate;
	}

	public static Logger getLogger(Class<?> owner)
	{
		// Each call builds a new wrapper, but java.util.logging returns the same named logger, so
		// level settings are shared.
		return new Logger(java.util.logging.Logger.getLogger(owner.getName()));
	}

	public boolean debugEnabled()
	{
		// Lets callers skip building costly debug messages.
		return delegate.isLoggable(Level.FINE);
	}

	public boolean warnEnabled()
	{
		return delegate.isLoggable(Level.WARNING);
	}

	/**
	 * logp with the logger's name as source class stops java.util.logging from inferring the
	 * caller from the stack, which would otherwise name this wrapper.
	 */
	public void debug(String message)
	{
		delegate.logp(Level.FINE, delegate.getName(), null, message);
	}

	public void debug(String message, Throwable t)
	{
		delegate.logp(Level.FINE, delegate.getName(), null, message, t);
	}

	public void info(String message)
	{
		delegate.logp(Level.INFO, delegate.getName(), null, message);
	}

	public void warn(String message)
	{
		delegate.logp(Level.WARNING, delegate.getName(), null, message);
	}

	public void warn(String message, Throwable t)
	{
		delegate.logp(Level.WARNING, delegate.getName(), null, message, t);
	}

	/**
	 * Logs at warn level, with the stack trace only when debug is enabled.
	 */
	public void warnWithDebugStackTrace(String message, Throwable t)
	{
		if (debugEnabled())
			warn(message, t);
		else
			warn(message + ": " + t);
	}

	public void error(String message)
	{
		delegate.logp(Level.SEVERE, delegate.getName(), null, message);
	}

	public void error(String message, Throwable t)
	{
		delegate.logp(Level.SEVERE, delegate.getName(), null, message, t);
	}

	public void fatal(String message, Throwable t)
	{
		// java.util.logging has no fatal level, so the prefix tells fatal entries apart from error
		// entries in SEVERE output.
		delegate.logp(Level.SEVERE, delegate.getName(), null, "FATAL: " + message, t);
	}
}
