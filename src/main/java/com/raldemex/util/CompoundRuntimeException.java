/*
 * Carries a message and an optional cause; ExceptionUtil.propagateException wraps checked
 * throwables in it.
 */
package com.raldemex.util;

/**
 * Unchecked counterpart of CompoundException.
 */
public class CompoundRuntimeException extends RuntimeException
{
	public CompoundRuntimeException(String message)
	{
		super(message);
	}

	public CompoundRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
