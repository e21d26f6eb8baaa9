package com.raldemex.util;

/**
 * Lets threads wait until a sequence number has been reached (for example acknowledged). The
 * reached value only rises; stop() releases every waiter.
 */
public class WakeupHeap {
	private final Object lock = new Object();
	private long reached;
	private boolean stopped;

	/**
	 * @param reached the sequence number already reached
	 */
	public WakeupHeap(long reached) {
		this.reached = reached;
	}

	/**
	 * Blocks until seq has been reached, then returns true. Returns false when the heap is (or
	 * becomes) stopped before seq is reached.
	 */
	public boolean blockUntil(long seq) throws InterruptedException {
		synchronized (lock) {
			// This is a loop because wait can return spuriously, and notifyAll also wakes threads
			// waiting for higher seqs.
			while (reached < seq && !stopped)
				lock.wait();
			// This is tested again after the loop, so a seq reached just as stop() runs still
			// returns true.
			return reached >= seq;
		}
	}

	/**
	 * Raises the reached value to seq (never lowers it) and wakes the threads waiting for it.
	 */
	public void notify(long seq) {
		synchronized (lock) {
			// A lower or equal seq changes nothing and wakes nobody.
			if (seq > reached) {
				reached = seq;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Releases all waiters; from now on blockUntil returns false for any seq not yet reached.
	 */
	public void stop() {
		synchronized (lock) {
			stopped = true;
			lock.notifyAll();
		}
	}
}
