package com.raldemex.util;

/**
 * Constants shared by the client classes.
 */
public interface Constants {

	/**
	 * The longest time in milliseconds to wait for each engine client thread when joining it.
	 */
	public static final long ENGINE_CLIENT_THREAD_JOIN_MILLIS = 5000L;
}
