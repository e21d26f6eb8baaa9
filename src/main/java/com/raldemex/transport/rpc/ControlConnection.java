package com.raldemex.transport.rpc;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.MessageReceiver_Proxy;
import com.raldemex.message.MessageSender_Proxy;
import com.raldemex.message.MessagingException;
import com.raldemex.util.Logger;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * The control connection to a remote component, shared by every client of one host and port in
 * this process and counted by reference.
 *
 * <p>The binary protocol. Everything is big-endian, as written by transport.rpc.OutputStream:
 * int8, bool (one byte), int32, uint32, uint64, float64 (IEEE bits) and strings (uint32 byte
 * count including a terminating zero byte, 0 for null, then the UTF-8 bytes and the zero). A
 * string list is a uint32 count and the strings. The same TCP port serves HTTP, so every
 * messaging connection opens with the uint32 Connection.MAGIC and an int8 kind.
 * <ul>
 * <li>Control (kind 0). The client sends the string process name; the component answers with the
 * uint64 physical and logical ids of its component. Then each request is an int8 op and its
 * answer: PING (1) answers the uint64 physical id, IS_RECEIVER (2) and IS_SENDER (3) answer a
 * bool.</li>
 * <li>Message connection of a sender to the component's receiver (kind 1). The client sends its
 * uint64 physical and logical ids, its process name, its channel list and the bool
 * faultTolerantSender. The component answers a bool (false: a string error follows and the
 * connection closes), the receiver's uint64 physical and logical ids, its process name and the
 * bools disconnectIfSlow, faultTolerant and needsReplay, and the uint64 newerThan.</li>
 * <li>Message connection of a receiver to the component's sender (kind 2). The client sends its
 * ids, process name and channel list, the bools disconnectSlow, faultTolerant and needsReplay and
 * the uint64 replay timestamp. The component answers a bool (false: a string error follows), the
 * sender's ids, its process name and the bool faultTolerant.</li>
 * </ul>
 * After that both ends of a message connection send frames, each an int8 type (see
 * MessageConnection) and its body: MESSAGE: bool requestAck and a Message (int8 type, uint64 first
 * and last sequence numbers, then for type 0 a uint32 count of EventMessage records, each with its
 * own header; for types 1, 2 and 6 the inject fragment: uint64 sequence number, int32 fragment
 * number, bool last, string file name, uint32 length and the bytes; for types 3 and 4 the string
 * name; nothing for type 5). ACK: uint64 sequence number, bool nack, uint64 lowest to replay.
 * ERROR: uint64 sequence number, int32 level, string message; it comes before the ack of that
 * number. ADD_CHANNELS and REMOVE_CHANNELS: a string list; REMOVE_ALL_CHANNELS: nothing; the
 * other end answers each of the three with CHANNELS_DONE (nothing) once the change is made. PING:
 * nothing. DISCONNECT: bool clean and string reason, after which the sender closes the
 * connection.</p>
 */
public class ControlConnection extends Connection
{
	public static final short PING = 1;
	public static final short IS_RECEIVER = 2;
	public static final short IS_SENDER = 3;

	private static final Logger logger = Logger.getLogger(ControlConnection.class);
	private static final int REQUEST_TIMEOUT_MILLIS = 30000;
	/**
	 * Keyed by host:port. Its monitor also guards every refCount.
	 */
	private static final Map<String, ControlConnection> sharedConnections = new HashMap<String, ControlConnection>();

	private final String key;
	private final String processName;
	private final ComponentIDTuple remoteIds;
	/**
	 * The caller that opens the connection holds the first reference.
	 */
	private int refCount = 1;
	/** The proxies most recently registered over this connection, shown by toString. */
	private volatile MessageReceiver_Proxy receiverProxy;
	private volatile MessageSender_Proxy senderProxy;

	private ControlConnection(String host, int port, String processName) throws MessagingException
	{
		super(host, port, KIND_CONTROL);
		// Same key as getConnection builds, so close removes the right entry.
		this.key = host + ":" + port;
		this.processName = processName;
		try {
			// Every request and answer must finish within thirty seconds; a silent component ends
			// in a TimeoutException through failed.
			socket.setSoTimeout(REQUEST_TIMEOUT_MILLIS);
			out.putNullTerminatedStringWithLenPrefix(4, processName);
			out.flush();
			// Physical id first, then logical id.
			remoteIds = new ComponentIDTuple(in.getUInt64(), in.getUInt64());
		} catch (IOException e) {
			// failed closes the socket opened by super, so a failed handshake leaves nothing open.
			throw failed("Control connection to " + key, e);
		}
	}

	/**
	 * Returns the open connection to host and port, counting one more reference, or opens one.
	 * The owner is only a label for the log. When shared is false a new connection is always
	 * opened and not handed to later callers.
	 */
	public static ControlConnection getConnection(String host, int port, String owner, String processName, boolean shared)
		throws MessagingException
	{
		String key = host + ":" + port;
		synchronized (sharedConnections) {
			ControlConnection existing = sharedConnections.get(key);
			// A closed entry is never handed out; a new connection replaces it below.
			if (shared && existing != null && !existing.isClosed()) {
				existing.refCount++;
				logger.debug("ControlConnection.getConnection() - " + owner + " shares " + existing);
				return existing;
			}
		}
		// The connection is opened outside the lock, so a connect that can take up to ten seconds
		// blocks no other host.
		ControlConnection connection = new ControlConnection(host, port, processName);
		logger.debug("ControlConnection.getConnection() - " + owner + " opened " + connection);
		if (shared) {
			synchronized (sharedConnections) {
				sharedConnections.put(key, connection);
			}
		}
		return connection;
	}

	/**
	 * Drops one reference; the last one closes the connection. Returns the references left.
	 */
	public int decrRefCount(String label)
	{
		synchronized (sharedConnections) {
			refCount--;
			logger.debug("ControlConnection.decrRefCount() - " + label + " leaves " + refCount + " on " + this);
			// At zero, close also drops the map entry, so the next getConnection for this key
			// opens a new connection.
			if (refCount <= 0)
				close();
			return refCount;
		}
	}

	public void close()
	{
		super.close();
		// The monitor is reentrant: decrRefCount already holds this lock when it calls close.
		synchronized (sharedConnections) {
			// The two-argument remove drops the entry only while it maps to this object. Closing
			// an unshared or replaced connection therefore never evicts the current shared one.
			sharedConnections.remove(key, this);
		}
	}

	/**
	 * The process name this client gave when it connected.
	 */
	public String getProcessName()
	{
		return processName;
	}

	/**
	 * The ids of the remote component, as it reported them when the connection opened.
	 */
	public ComponentIDTuple getComponentIDs()
	{
		return remoteIds;
	}

	/**
	 * Returns the physical id of the remote component; a different value means another process.
	 */
	public synchronized long ping() throws MessagingException
	{
		try {
			// The instance lock, which ask also holds, keeps each op paired with its own answer on
			// the one stream.
			request(PING);
			return in.getUInt64();
		} catch (IOException e) {
			throw failed("Ping of " + key, e);
		}
	}

	/** Whether the remote component offers a receiver for messages. */
	public boolean isReceiver() throws MessagingException
	{
		return ask(IS_RECEIVER);
	}

	/** Whether the remote component offers a sender of messages. */
	public boolean isSender() throws MessagingException
	{
		return ask(IS_SENDER);
	}

	private synchronized boolean ask(short op) throws MessagingException
	{
		try {
			request(op);
			return in.getBool();
		} catch (IOException e) {
			throw failed("Request " + op + " to " + key, e);
		}
	}

	private void request(short op) throws IOException, MessagingException
	{
		// Checked before writing, since an interrupt does not stop the blocking socket read that
		// follows.
		if (Thread.currentThread().isInterrupted())
			throw new InterruptedMessagingException("Interrupted before a request to " + key);
		// This SocketException goes through failed like any other I/O error and closes the
		// connection.
		if (isClosed())
			throw new SocketException("Connection closed");
		out.putInt8(op);
		out.flush();
	}

	public void setReceiverProxy(MessageReceiver_Proxy proxy)
	{
		receiverProxy = proxy;
	}

	public void setSenderProxy(MessageSender_Proxy proxy)
	{
		senderProxy = proxy;
	}

	public String toString()
	{
		return super.toString() + "[refs=" + refCount + ", receiver=" + receiverProxy + ", sender=" + senderProxy + "]";
	}
}
