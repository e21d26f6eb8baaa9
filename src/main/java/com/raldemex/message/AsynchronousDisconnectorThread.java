/*
 * Runs the disconnect of one receiver or one sender on its own daemon thread, so the thread that
 * asks for it does not block. Each public constructor stores one endpoint and delegates the shared
 * settings to the six-argument constructor. After start(), run() checks which endpoint field is
 * non-null and passes its component IDs, the connection id, the clean flag, the message and the
 * remote flag to the matching static disconnect call. A MessagingException from that call is
 * logged as a warning rather than thrown.
 */
package com.raldemex.message;

import com.raldemex.util.Logger;

/**
 * Used to disconnect recvr/sender on a worker thread to prevent deadlocks
 * between threads calling out to send a message (eg acks) and threads blocking
 * on the socket due to closure/whatever.
 * 
 */
public class AsynchronousDisconnectorThread extends Thread {
	MessageReceiverInterface m_receiver;

	MessageSenderInterface m_sender;

	boolean m_clean;

	boolean m_remoteAsWell; // set to true if we want to attempt remote
							// notification

	String m_message;

	/**
	 * Connection id passed through unchanged to the static disconnect call.
	 */
	long m_connectionId;

	protected static Logger logger = Logger.getLogger(AsynchronousDisconnectorThread.class);

	/**
	 * Constructor for use with sender
	 */
	public AsynchronousDisconnectorThread(MessageReceiverInterface receiver, ComponentIDTuple ids,
			long connectionId, boolean clean, String message) {
		this(receiver, ids, connectionId, clean, message, false);
	}

	/**
	 * Constructor for use with sender
	 */
	public AsynchronousDisconnectorThread(MessageReceiverInterface receiver, ComponentIDTuple ids,
			long connectionId, boolean clean, String message, boolean remoteAsWell) {
		// The delegated constructor leaves both endpoint fields null; setting only m_receiver here
		// means run() takes only the receiver branch.
		this(ids, connectionId, clean, message, remoteAsWell, "Receiver");
		m_receiver = receiver;
	}

	/**
	 * Constructor for use with receiver
	 */
	public AsynchronousDisconnectorThread(MessageSenderInterface sender, ComponentIDTuple ids,
			long connectionId, boolean clean, String message) {
		this(sender, ids, connectionId, clean, message, false);
	}

	/**
	 * Constructor for use with receiver
	 */
	public AsynchronousDisconnectorThread(MessageSenderInterface sender, ComponentIDTuple ids,
			long connectionId, boolean clean, String message, boolean remoteAsWell) {
		this(ids, connectionId, clean, message, remoteAsWell, "Sender");
		m_sender = sender;
	}

	/**
	 * @param ids
	 *            not used
	 */
	public AsynchronousDisconnectorThread(
			ComponentIDTuple ids,
			long connectionId, boolean clean,
			String message,
			boolean remoteAsWell, String senderOrReceiver) {
		// The caller's "Sender" or "Receiver" argument ends up in the thread name, which tells
		// threads apart in thread dumps.
		super("Raldemex Messaging - AsynchronousDisconnectorThread - " + senderOrReceiver + " [daemon]");

		m_connectionId = connectionId;
		m_clean = clean;
		m_message = message;
		m_remoteAsWell = remoteAsWell;
		// Must be called before start(); as a daemon, a pending disconnect does not keep the JVM
		// from exiting.
		setDaemon(true);
	}

	public void run() {
		logger.debug("AsynchronousDisconnectorThread.run()");
		if (m_receiver != null) {
			// IDs are read from the receiver when the thread runs; the ids constructor argument is
			// ignored.
			ComponentIDTuple ids = m_receiver.getComponentIDs();
			try {
				logger.info("AsynchronousDisconnectorThread.run() - attempting to disconnect recevier id "
						+ ids
						+ ": "
						+ m_message
						+ " ("
						+ ((m_clean) ? "" : "not ")
						+ "cleanly)");
				MessageSenderImpl.disconnectReceiver(ids, m_connectionId, m_clean, m_message,
						m_remoteAsWell);
			} catch (MessagingException me) {
				logger.warn("AsynchronousDisconnectorThread.run() - failed to disconnect receiver id "
						+ ids + " : " + me.getMessage());
			}
		}

		if (m_sender != null) {
			ComponentIDTuple ids = m_sender.getComponentIDs();
			try {
				logger.info("AsynchronousDisconnectorThread.run() - attempting to disconnect sender id "
						+ ids
						+ ": "
						+ m_message
						+ " ("
						+ ((m_clean) ? "" : "not ")
						+ "cleanly)");
				MessageReceiverImpl.disconnectSender(ids, m_connectionId, m_clean, m_message,
						m_remoteAsWell);
			} catch (MessagingException me) {
				logger.warn("AsynchronousDisconnectorThread.run() - failed to disconnect sender id "
						+ ids + " : " + me.getMessage());
			}
		}

		logger.debug("AsynchronousDisconnectorThread.run() - thread exiting");
	}
}
