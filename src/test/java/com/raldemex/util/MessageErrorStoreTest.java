/*
 * Checks that MessageErrorStore keeps entries of any level under each sequence number, in
 * insertion order, until that number is cleared.
 */
package com.raldemex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests that MessageErrorStore keeps entries of every level per sequence number until cleared.
 */
public class MessageErrorStoreTest {

	@Test
	public void entriesOfEveryLevelAreKeptPerSequenceNumberUntilCleared() {
		MessageErrorStore store = new MessageErrorStore();
		store.addError(1, 3, "error");
		store.addError(1, 2, "warning");
		store.addError(1, 1, "info");
		store.addError(2, 2, "other");

		assertEquals(3, store.numErrors(1));
		assertEquals(1, store.numErrors(2));
		// An unknown sequence number counts zero.
		assertEquals(0, store.numErrors(3));
		// Index 0 is the first entry added for number 1, so order follows insertion, not level.
		assertEquals(3, store.getError(1, 0).getErrorLevel());
		assertEquals("error", store.getError(1, 0).getMessage());
		assertEquals(2, store.getError(1, 1).getErrorLevel());
		assertEquals("info", store.getError(1, 2).getMessage());

		// Clearing number 1 leaves number 2 as it was.
		store.clearErrors(1);
		assertEquals(0, store.numErrors(1));
		assertEquals(1, store.numErrors(2));
	}
}
