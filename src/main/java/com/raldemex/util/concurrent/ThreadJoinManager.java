package com.raldemex.util.concurrent;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects threads that must be waited for later, and joins them all at once, waiting a bounded
 * time for each.
 */
public class ThreadJoinManager {
	private final long joinMillis;
	private final List<Thread> threads = new ArrayList<Thread>();

	/**
	 * @param joinMillis the longest time in milliseconds to wait for each thread
	 */
	public ThreadJoinManager(long joinMillis) {
		this.joinMillis = joinMillis;
	}

	/**
	 * Registers a thread to be joined by the next joinAll().
	 */
	public void addThread(Thread t) {
		synchronized (threads) {
			threads.add(t);
		}
	}

	/**
	 * Joins every registered thread, waiting at most joinMillis for each, and forgets them. If the
	 * calling thread is interrupted it stops waiting, keeps the threads not yet joined registered
	 * and leaves the interrupt flag set.
	 */
	public void joinAll() {
		List<Thread> toJoin;
		synchronized (threads) {
			// Copying and clearing under the lock, then joining outside it, keeps addThread from
			// blocking for the whole join.
			toJoin = new ArrayList<Thread>(threads);
			threads.clear();
		}
		for (int i = 0; i < toJoin.size(); i++) {
			try {
				// A joinMillis of 0 waits without limit, as Thread.join(0) does.
				toJoin.get(i).join(joinMillis);
			} catch (InterruptedException e) {
				synchronized (threads) {
					// The sublist starts at i, so the thread whose join was interrupted stays
					// registered too.
					threads.addAll(toJoin.subList(i, toJoin.size()));
				}
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
