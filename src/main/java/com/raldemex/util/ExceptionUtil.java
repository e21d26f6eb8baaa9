package com.raldemex.util;

/**
 * Static helpers for inspecting and rethrowing exceptions.
 */
public class ExceptionUtil {
	private ExceptionUtil() {
	}

	/**
	 * Returns the deepest CompoundException or CompoundRuntimeException in the cause chain of t,
	 * t itself included, or null when the chain holds none.
	 */
	public static Throwable getRootRaldemexCause(Throwable t) {
		Throwable root = null;
		// The loop keeps overwriting root, so the deepest match wins. A self-referencing cause
		// ends the walk.
		for (Throwable cur = t; cur != null; cur = (cur.getCause() == cur) ? null : cur.getCause()) {
			if (cur instanceof CompoundException || cur instanceof CompoundRuntimeException)
				root = cur;
		}
		return root;
	}

	/**
	 * Returns the message of t, or its class name when the message is null.
	 */
	public static String getMessageFromException(Throwable t) {
		String message = t.getMessage();
		// The class name gives log text something readable when there is no message.
		return message != null ? message : t.getClass().getName();
	}

	/**
	 * Always throws: a RuntimeException or Error is rethrown as it is, any other Throwable is
	 * wrapped in a CompoundRuntimeException with the same message.
	 */
	public static void propagateException(Throwable t) {
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		// Checked exceptions are wrapped so that callers need not declare them, and the original
		// stays reachable as the cause.
		throw new CompoundRuntimeException(t.getMessage(), t);
	}
}
