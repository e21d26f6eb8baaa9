package com.raldemex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe store of the errors and warnings reported for sent messages, kept by message
 * sequence number until the waiting caller has read and cleared them.
 */
public class MessageErrorStore {
	/**
	 * Guarded by this object's monitor. Lists are created on the first error for a seq and removed
	 * only by clearErrors.
	 */
	private final Map<Long, List<ErrorEntry>> errors = new HashMap<Long, List<ErrorEntry>>();

	/**
	 * One reported problem: its level (2 is a warning, 3 or more an error) and its message.
	 */
	public static class ErrorEntry {
		private final int errorLevel;
		private final String message;

		public ErrorEntry(int errorLevel, String message) {
			this.errorLevel = errorLevel;
			this.message = message;
		}

		public int getErrorLevel() {
			return errorLevel;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Records a problem reported for the message with sequence number seq.
	 */
	public synchronized void addError(long seq, int level, String msg) {
		// The first error for seq creates its list.
		List<ErrorEntry> list = errors.get(seq);
		if (list == null) {
			list = new ArrayList<ErrorEntry>();
			errors.put(seq, list);
		}
		list.add(new ErrorEntry(level, msg));
	}

	/**
	 * The number of entries of every level stored for seq, 0 when there are none.
	 */
	public synchronized int numErrors(long seq) {
		// Each call takes the lock separately, so an entry added between numErrors and getError
		// appears at the end.
		List<ErrorEntry> list = errors.get(seq);
		return list == null ? 0 : list.size();
	}

	/**
	 * The entry at index (0 to numErrors(seq)-1) for seq, in the order they were added.
	 */
	public synchronized ErrorEntry getError(long seq, int index) {
		List<ErrorEntry> list = errors.get(seq);
		if (list == null)
			throw new IndexOutOfBoundsException("No errors stored for sequence number " + seq);
		// A bad index throws IndexOutOfBoundsException from the list, which matches the exception
		// thrown above for an unknown seq.
		return list.get(index);
	}

	/**
	 * Forgets every entry stored for seq.
	 */
	public synchronized void clearErrors(long seq) {
		// Entries are never dropped otherwise, so every caller that reads them must clear them.
		errors.remove(seq);
	}
}
