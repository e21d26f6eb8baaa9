/*
 * Checks that a WakeupHeap blocks callers until a notified value reaches their target, and that
 * stop releases them with false.
 */
package com.raldemex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Tests that WakeupHeap releases waiters on a high enough notify, and on stop.
 */
public class WakeupHeapTest {

	@Test
	public void blockUntilReturnsTrueOnceReached() throws Exception {
		// The constructor value 2 counts as reached, so targets up to 2 return at once.
		WakeupHeap heap = new WakeupHeap(2L);
		assertTrue(heap.blockUntil(1));
		assertTrue(heap.blockUntil(2));
		heap.notify(5);
		// A later, lower notify does not undo 5, so blockUntil(5) still returns true.
		heap.notify(3);
		assertTrue(heap.blockUntil(5));
	}

	@Test(timeout = 10000)
	public void waiterOnAnotherThreadIsWokenByHigherNotify() throws Exception {
		final WakeupHeap heap = new WakeupHeap(0L);
		final AtomicBoolean result = new AtomicBoolean();
		Thread waiter = new Thread() {
			public void run() {
				try {
					result.set(heap.blockUntil(3));
				} catch (InterruptedException e) {
				}
			}
		};
		waiter.start();
		heap.notify(2);
		// notify(2) is below the target 3, so the waiter must still be blocked after 100 ms.
		Thread.sleep(100);
		assertTrue(waiter.isAlive());
		heap.notify(4);
		waiter.join();
		assertTrue(result.get());
	}

	@Test(timeout = 10000)
	public void stopReleasesWaitersAndUnreachedCallsReturnFalse() throws Exception {
		final WakeupHeap heap = new WakeupHeap(1L);
		// Starts true, so a false afterwards can only come from blockUntil returning it.
		final AtomicBoolean result = new AtomicBoolean(true);
		Thread waiter = new Thread() {
			public void run() {
				try {
					result.set(heap.blockUntil(2));
				} catch (InterruptedException e) {
				}
			}
		};
		waiter.start();
		Thread.sleep(100);
		heap.stop();
		waiter.join();
		assertFalse(result.get());
		// After stop, an unreached target returns false at once, while the reached 1 still gives
		// true.
		assertFalse(heap.blockUntil(2));
		assertTrue(heap.blockUntil(1));
	}
}
