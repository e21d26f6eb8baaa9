package com.raldemex.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant mutual exclusion lock. The holding thread may lock it again, and must call unlock()
 * once for every lock().
 */
public class Mutex {
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Blocks until the lock is held by the calling thread.
	 */
	public void lock() {
		lock.lock();
	}

	/**
	 * Releases one hold of the lock; the calling thread must hold it.
	 */
	public void unlock() {
		// ReentrantLock throws IllegalMonitorStateException when the calling thread does not hold
		// it.
		lock.unlock();
	}
}
