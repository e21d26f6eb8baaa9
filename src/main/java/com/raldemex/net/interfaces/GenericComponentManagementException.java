package com.raldemex.net.interfaces;

import com.raldemex.util.CompoundException;

/**
 * A failure of a generic component management request.
 */
public class GenericComponentManagementException extends CompoundException
{
	public GenericComponentManagementException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the cause, so the transport or parser failure behind this one can be traced.
	 */
	public GenericComponentManagementException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
