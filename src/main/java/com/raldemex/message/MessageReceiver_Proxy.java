package com.raldemex.message;

import com.raldemex.transport.rpc.Connection;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.Logger;

import java.io.IOException;

/**
 * The local proxy, on the sender side, of a remote receiver: messages sent to it go over its
 * message connection, and the receiver's acks and errors come back to the sender callback.
 */
public class MessageReceiver_Proxy extends MessageProxy implements MessageReceiverRemoteInterface
{
	private static final Logger logger = Logger.getLogger(MessageReceiver_Proxy.class);

	private final MessageSenderInterface callback;
	private final ComponentIDTuple remoteIds;
	private final boolean disconnectIfSlow;
	/**
	 * limited and maximumOutstanding are written under lock() and read by checkSlowLocked.
	 */
	private boolean limited;
	private double maximumOutstanding;
	/**
	 * Sequence numbers; lastSent minus lastAcked is the backlog that checkSlowLocked compares with
	 * maximumOutstanding.
	 */
	private long lastSent;
	private long lastAcked;

	private MessageReceiver_Proxy(ControlConnection controlConnection, MessageConnection messageConnection,
			MessageSenderInterface callback, Messaging.ConnectReceiverStatus status, String remoteProcessName)
	{
		super(controlConnection, messageConnection, remoteProcessName);
		this.callback = callback;
		this.remoteIds = status.receiverIDs;
		this.disconnectIfSlow = status.disconnectIfSlow;
	}

	/**
	 * Opens a message connection to the receiver of the component behind con and registers the
	 * proxy with MessageSenderImpl. The second argument is not used.
	 */
	public static MessageReceiverRemoteInterface connect(ControlConnection con, Object unused, MessageSenderInterface callback,
			String[] channels, boolean faultTolerantSender, Messaging.ConnectReceiverStatus status) throws MessagingException
	{
		// The handshake fields are written and read in a fixed order that the remote end expects.
		// Reordering, adding or dropping any of them breaks the connection.
		MessageConnection connection = new MessageConnection(con, Connection.KIND_SENDER);
		String remoteProcessName;
		try {
			OutputStream out = connection.getOutput();
			writeHello(out, callback.getComponentIDs(), con.getProcessName(), channels);
			out.putBool(faultTolerantSender);
			out.flush();
			InputStream in = connection.getInput();
			status.receiverIDs = readAnswer(in, connection);
			remoteProcessName = in.getNullTerminatedStringWithLenPrefix(4);
			status.disconnectIfSlow = in.getBool();
			status.faultTolerant = in.getBool();
			status.needsReplay = in.getBool();
			status.newerThan = in.getUInt64();
		} catch (IOException e) {
			// No proxy owns the connection yet, so it is closed here or it would stay open.
			connection.close();
			throw new MessagingException("Cannot connect to the receiver of " + con + ": " + e.getMessage(), e);
		}
		MessageReceiver_Proxy proxy = new MessageReceiver_Proxy(con, connection, callback, status, remoteProcessName);
		// Registered before start() so that connectionId is set before any callback, such as
		// onConnectionLost, can read it.
		MessageSenderImpl.registerConnection(status.receiverIDs, proxy);
		connection.start(proxy);
		return proxy;
	}

	/**
	 * The start of a message connection's handshake, the same for senders and receivers.
	 */
	static void writeHello(OutputStream out, ComponentIDTuple localIds, String processName, String[] channels) throws IOException
	{
		// The physical id goes first, then the logical id, the process name and the channels. Both
		// connect methods send this before their own options.
		out.putUInt64(localIds.getPhysicalID());
		out.putUInt64(localIds.getLogicalID());
		out.putNullTerminatedStringWithLenPrefix(4, processName);
		out.putStrings(channels);
	}

	/**
	 * Reads whether the component accepted the connection, and its ids; a refusal closes the
	 * connection and throws its error.
	 */
	static ComponentIDTuple readAnswer(InputStream in, MessageConnection connection) throws IOException, MessagingException
	{
		// A false flag means a refusal, and the error text follows it instead of the ids.
		if (!in.getBool()) {
			String error = in.getNullTerminatedStringWithLenPrefix(4);
			connection.close();
			throw new MessagingException("Connection refused: " + error);
		}
		// Java evaluates the arguments left to right, so the physical id is read before the
		// logical id, matching writeHello.
		return new ComponentIDTuple(in.getUInt64(), in.getUInt64());
	}

	public void sendMessage(Message message) throws MessagingException
	{
		sendMessage(message, false);
	}

	public void sendMessage(Message message, boolean requestAck) throws MessagingException
	{
		lock();
		try {
			// Checked under the lock, so no message is sent after the flag is seen set.
			if (m_pendingDisconnect)
				throw new DisconnectionInProgressException("The receiver " + remoteIds + " is being disconnected");
			messageConnection.sendMessage(message, requestAck);
			// Math.max keeps lastSent from going backwards when a message carries older sequence
			// numbers.
			lastSent = Math.max(lastSent, message.getLastSequenceNumber());
		} finally {
			unlock();
		}
	}

	/** The ids of the remote receiver. */
	public ComponentIDTuple getComponentIDs()
	{
		return remoteIds;
	}

	public void onAck(long sequenceNum, boolean nack, long lowestToReplay) throws MessagingException
	{
		sendAckLocked(sequenceNum, nack, lowestToReplay);
	}

	/**
	 * Passes an ack, or a nack asking for messages to be resent, to the sender.
	 */
	public void sendAckLocked(long sequenceNum, boolean nack, long lowestToReplay) throws MessagingException
	{
		// Only an ack moves lastAcked forward. A nack leaves the messages it asks to resend
		// counted in the backlog.
		if (!nack)
			lastAcked = Math.max(lastAcked, sequenceNum);
		callback.sendAck(sequenceNum, nack, lowestToReplay);
	}

	public void onError(long sequenceNum, int errorLevel, String message)
	{
		callback.sendError(sequenceNum, errorLevel, message);
	}

	public void onDisconnect(boolean clean, String reason)
	{
		try {
			// String.valueOf turns a null reason into the text "null", so getBytes does not fail
			// on it.
			MessageSenderImpl.getImplementation().disconnectReceiver(remoteIds, clean, String.valueOf(reason).getBytes());
		} catch (MessagingException e) {
			logger.debug("MessageReceiver_Proxy.onDisconnect() - " + e.getMessage());
		}
	}

	public void onConnectionLost(String reason)
	{
		// The disconnection runs on a new thread, so this callback returns without waiting for it.
		// It is reported as not clean.
		new AsynchronousDisconnectorThread(this, remoteIds, connectionId, false, reason).start();
	}

	/**
	 * Disconnects from the remote receiver, telling it and the sender callback; nothing when
	 * the connection has closed already.
	 */
	public void disconnect() throws MessagingException
	{
		// Skipped once the connection is closed, so repeated calls do nothing.
		if (!messageConnection.isClosed())
			MessageSenderImpl.disconnectReceiver(remoteIds, connectionId, true, "Disconnected by the sender");
	}

	public void disconnectFromRemote(boolean clean, String message) throws MessagingException
	{
		MessageSenderImpl.disconnectReceiver(remoteIds, connectionId, clean, message, true);
	}

	/**
	 * Limits how many sequence numbers may be sent and not yet acknowledged before a receiver
	 * that asked to be disconnected when slow is dropped.
	 */
	public void setMaximumOutstanding(boolean limited, double maximum)
	{
		lock();
		try {
			this.limited = limited;
			this.maximumOutstanding = maximum;
		} finally {
			unlock();
		}
	}

	public MessageSenderInterface getSenderCallback()
	{
		return callback;
	}

	/**
	 * Throws when the receiver asked to be disconnected if slow and has fallen further behind
	 * than the maximum outstanding.
	 */
	void checkSlowLocked() throws MessagingException
	{
		// This applies only when the receiver asked for it and a limit is set. For example,
		// lastSent 120, lastAcked 100 and a maximum of 15 give a backlog of 20, so it throws.
		if (disconnectIfSlow && limited && lastSent - lastAcked > maximumOutstanding)
			throw new MessagingException("The receiver " + remoteIds + " is too slow: " + (lastSent - lastAcked) + " messages unacknowledged");
	}
}
