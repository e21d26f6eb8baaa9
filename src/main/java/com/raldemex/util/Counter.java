package com.raldemex.util;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A process-wide source of unique identifiers: increasing values from a shared counter, and
 * random UIDs for identities that must not repeat across processes.
 */
public class Counter {
	private static final Counter INSTANCE = new Counter();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final AtomicLong value = new AtomicLong();

	private Counter() {
	}

	public static Counter getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a new value on each call, increasing from 1, so 0 is never returned.
	 */
	public long getValue() {
		// incrementAndGet keeps values unique across threads without locking.
		return value.incrementAndGet();
	}

	/**
	 * Returns a fresh positive, non-zero identifier, drawn from a secure random source mixed with
	 * the current time.
	 */
	public static long generateUID() {
		long uid;
		do {
			// The mask clears the sign bit, so the result is never negative, and the loop retries
			// the rare zero.
			uid = (RANDOM.nextLong() ^ System.currentTimeMillis() ^ (System.nanoTime() << 20)) & Long.MAX_VALUE;
		} while (uid == 0);
		return uid;
	}
}
