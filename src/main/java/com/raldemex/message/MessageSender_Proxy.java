package com.raldemex.message;

import com.raldemex.transport.rpc.Connection;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.Logger;

import java.io.IOException;

/**
 * The local proxy, on the receiver side, of a remote sender: the messages it sends are handed to
 * the receiver callback in sequence, and the acks that the receiver requests are sent back by the
 * acknowledgement thread.
 */
public class MessageSender_Proxy extends MessageProxy implements MessageSenderRemoteInterface
{
	private static final Logger logger = Logger.getLogger(MessageSender_Proxy.class);

	private final MessageReceiverInterface callback;

	/** The ids of the remote sender. */
	final ComponentIDTuple senderPhysicalId;

	// Read and written under lock(), by the receiving thread and the acknowledgement thread.
	/** The highest sequence number the receiver has asked to acknowledge. */
	long lastAckRequest;
	/** The highest sequence number to ask the sender to resend up to, and from where. */
	long lastNakRequest;
	/**
	 * The lowest sequence number to resend from. Each new nack replaces it instead of taking a
	 * maximum.
	 */
	long lastLowestReplayRequest;
	/** The last sequence number handed to the receiver. */
	long lastSent;
	long lastAckSent;
	long lastNakSent;
	volatile boolean m_acking;

	private MessageSender_Proxy(ControlConnection controlConnection, MessageConnection messageConnection,
			MessageReceiverInterface callback, ComponentIDTuple senderIds, String remoteProcessName)
	{
		super(controlConnection, messageConnection, remoteProcessName);
		this.callback = callback;
		this.senderPhysicalId = senderIds;
	}

	/**
	 * Opens a message connection to the sender of the component behind con and registers the
	 * proxy with MessageReceiverImpl. The second argument is not used.
	 */
	public static MessageSenderRemoteInterface connect(ControlConnection con, Object unused, MessageReceiverInterface callback,
			String[] channels, boolean disconnectSlowReceiver, boolean faultTolerant, boolean needsReplay, long replayTimestamp,
			Messaging.ConnectSenderStatus status) throws MessagingException
	{
		// The common hello is followed by the receiver's options. The sender side must read them
		// in this same order.
		MessageConnection connection = new MessageConnection(con, Connection.KIND_RECEIVER);
		String remoteProcessName;
		try {
			OutputStream out = connection.getOutput();
			MessageReceiver_Proxy.writeHello(out, callback.getComponentIDs(), con.getProcessName(), channels);
			out.putBool(disconnectSlowReceiver);
			out.putBool(faultTolerant);
			out.putBool(needsReplay);
			out.putUInt64(replayTimestamp);
			out.flush();
			InputStream in = connection.getInput();
			status.senderIDs = MessageReceiver_Proxy.readAnswer(in, connection);
			remoteProcessName = in.getNullTerminatedStringWithLenPrefix(4);
			status.faultTolerant = in.getBool();
		} catch (IOException e) {
			// Closed here because no proxy owns the connection yet.
			connection.close();
			throw new MessagingException("Cannot connect to the sender of " + con + ": " + e.getMessage(), e);
		}
		MessageSender_Proxy proxy = new MessageSender_Proxy(con, connection, callback, status.senderIDs, remoteProcessName);
		// Registered before start() so that connectionId is set before any callback can use it.
		MessageReceiverImpl.registerConnection(status.senderIDs, proxy);
		connection.start(proxy);
		return proxy;
	}

	/**
	 * Hands a message to the receiver unless it has been delivered already. A gap in the sequence
	 * numbers asks the sender to resend from the first missing one, and the message is dropped
	 * until then.
	 */
	public void onMessage(Message message, boolean requestAck) throws MessagingException
	{
		// Read before the lock because it is still needed after unlock for the ack request.
		long last = message.getLastSequenceNumber();
		lock();
		try {
			long first = message.getFirstSequenceNumber();
			// The message is already fully delivered, for example a resend. Returning here also
			// skips the immediate ack request.
			if (last <= lastSent)
				return;
			// A gap. With lastSent 10 and a message covering 14 to 16, this asks for a resend of
			// 11 to 16 and drops the message.
			if (first > lastSent + 1) {
				lastNakRequest = Math.max(lastNakRequest, last);
				lastLowestReplayRequest = lastSent + 1;
				// Forces the immediate ack request so the nack goes out without waiting.
				requestAck = true;
			} else {
				// An overlap. With lastSent 10 and a message covering 8 to 15, the new message
				// starts at 11 with the arguments 3 (8 to 10, already handed on) and 5 (11 to 15).
				// The casts assume these counts fit in an int.
				if (first <= lastSent)
					message = new Message(lastSent + 1, new EventSeq(message.getEventSeq(), (int) (lastSent + 1 - first), (int) (last - lastSent)));
				callback.sendMessage(message, requestAck);
				// This point is reached only when last > lastSent, so assigning cannot move it
				// backwards.
				lastSent = last;
			}
		} finally {
			unlock();
		}
		// Called after unlock, so the proxy's lock is not held during the request.
		if (requestAck)
			MessageReceiverImpl.requestImmediateAck(connectionId, last);
	}

	public void onDisconnect(boolean clean, String reason)
	{
		try {
			// String.valueOf makes a null reason the text "null" before getBytes.
			MessageReceiverImpl.getImplementation().disconnectSender(senderPhysicalId, clean, String.valueOf(reason).getBytes());
		} catch (MessagingException e) {
			logger.debug("MessageSender_Proxy.onDisconnect() - " + e.getMessage());
		}
	}

	public void onConnectionLost(String reason)
	{
		// The disconnection runs on a new thread and is reported as not clean.
		new AsynchronousDisconnectorThread(this, senderPhysicalId, connectionId, false, reason).start();
	}

	/** The ids of the remote sender. */
	public ComponentIDTuple getComponentIDs()
	{
		return senderPhysicalId;
	}

	public void addChannels(String[] channels) throws MessagingException
	{
		messageConnection.sendChannels(MessageConnection.ADD_CHANNELS, channels);
	}

	public void removeChannels(String[] channels) throws MessagingException
	{
		messageConnection.sendChannels(MessageConnection.REMOVE_CHANNELS, channels);
	}

	public void removeAllChannels() throws MessagingException
	{
		// A null list stands for every channel.
		messageConnection.sendChannels(MessageConnection.REMOVE_ALL_CHANNELS, null);
	}

	/**
	 * Records the request; the acknowledgement thread sends it.
	 */
	public void sendAck(long sequenceNum) throws MessagingException
	{
		sendAck(sequenceNum, false, 0);
	}

	public void sendAck(long sequenceNum, boolean nack, long lowestToReplay) throws MessagingException
	{
		lock();
		try {
			if (nack) {
				lastNakRequest = Math.max(lastNakRequest, sequenceNum);
				// The replay start is overwritten by the latest nack, while the upper bound only
				// grows.
				lastLowestReplayRequest = lowestToReplay;
			} else {
				lastAckRequest = Math.max(lastAckRequest, sequenceNum);
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Sends an ack or a nack to the remote sender now.
	 */
	void sendAckLocked(long sequenceNum, boolean nack, long lowestToReplay) throws MessagingException
	{
		messageConnection.sendAck(sequenceNum, nack, lowestToReplay);
	}

	public void sendError(long sequenceNum, int errorLevel, String message)
	{
		try {
			// Failures are logged rather than thrown, since sendError declares no exception.
			messageConnection.sendError(sequenceNum, errorLevel, message);
		} catch (MessagingException e) {
			logger.warn("MessageSender_Proxy.sendError() - " + e.getMessage());
		}
	}

	/**
	 * Disconnects from the remote sender, telling it and the receiver callback; nothing when
	 * the connection has closed already.
	 */
	public void disconnect() throws MessagingException
	{
		// Skipped once the connection is closed, so repeated calls do nothing.
		if (!messageConnection.isClosed())
			MessageReceiverImpl.disconnectSender(senderPhysicalId, connectionId, true, "Disconnected by the receiver");
	}

	public void disconnectFromRemote(boolean notifyRemote, String reason) throws MessagingException
	{
		// The flag says whether to tell the remote end. The disconnection is always reported as
		// clean.
		MessageReceiverImpl.disconnectSender(senderPhysicalId, connectionId, true, reason, notifyRemote);
	}

	public MessageReceiverInterface getReceiverCallback()
	{
		return callback;
	}
}
