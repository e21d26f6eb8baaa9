package com.raldemex.util;

/**
 * A debug hook that delays the calling thread only when the named debug setting is enabled, by
 * setting the system property "com.raldemex." followed by the key.
 */
public class DebugSleep {
	private DebugSleep() {
	}

	/**
	 * Sleeps for millis milliseconds if the system property "com.raldemex."+key is set, and does
	 * nothing otherwise. An interrupt ends the sleep early and leaves the interrupt flag set.
	 */
	public static void DEBUG_SLEEP(String key, long millis) {
		// Any value enables the sleep. With key "x" the property checked is "com.raldemex.x".
		if (System.getProperty("com.raldemex." + key) == null)
			return;
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the flag, so it is set again for callers to
			// see.
			Thread.currentThread().interrupt();
		}
	}
}
