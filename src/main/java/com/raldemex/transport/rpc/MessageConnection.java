package com.raldemex.transport.rpc;

import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiver_Proxy;
import com.raldemex.message.MessageSender_Proxy;
import com.raldemex.message.MessagingException;
import com.raldemex.util.Logger;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A connection that carries messages between one sender and one receiver, with the frames
 * described in ControlConnection. Frames are written by any thread, one at a time, and read by a
 * thread of the connection's own that queues them for a second one, which hands them to its
 * Handler in order. The reading thread itself takes CHANNELS_DONE, so that a channel change waits
 * for it even while the Handler waits for a lock that the changing thread holds.
 */
public class MessageConnection extends Connection implements Runnable
{
	public static final short MESSAGE = 1;
	public static final short ACK = 2;
	public static final short ERROR = 3;
	public static final short ADD_CHANNELS = 4;
	public static final short REMOVE_CHANNELS = 5;
	public static final short REMOVE_ALL_CHANNELS = 6;
	public static final short PING = 7;
	public static final short DISCONNECT = 8;
	public static final short CHANNELS_DONE = 9;

	private static final Logger logger = Logger.getLogger(MessageConnection.class);
	private static final int CHANNELS_TIMEOUT_MILLIS = 30000;

	/**
	 * Takes the frames read from a connection. A frame that this end does not expect is a
	 * protocol error and closes the connection.
	 */
	public interface Handler
	{
		default void onMessage(Message message, boolean requestAck) throws MessagingException
		{
			throw new MessagingException("Unexpected message frame");
		}

		default void onAck(long sequenceNum, boolean nack, long lowestToReplay) throws MessagingException
		{
			throw new MessagingException("Unexpected ack frame");
		}

		default void onError(long sequenceNum, int errorLevel, String message) throws MessagingException
		{
			throw new MessagingException("Unexpected error frame");
		}

		default void onChannels(short op, String[] channels) throws MessagingException
		{
			throw new MessagingException("Unexpected channel frame");
		}

		/** The remote end sent DISCONNECT; the connection is closed already. */
		void onDisconnect(boolean clean, String reason);

		/** The connection failed or was closed by the remote end without DISCONNECT. */
		void onConnectionLost(String reason);
	}

	private volatile Handler handler;

	/** A frame's call on the Handler, made by the dispatching thread. */
	private interface Call
	{
		void to(Handler handler) throws MessagingException;
	}

	/**
	 * A sentinel compared by identity. It is always queued last, and the dispatcher stops on it.
	 */
	private static final Call END = new Call() {
		public void to(Handler h) {
		}
	};
	/**
	 * The queue holds at most 1000 calls. When the handler falls behind, the reader blocks in put
	 * and stops reading the socket, which slows the remote end through TCP.
	 */
	private final BlockingQueue<Call> calls = new LinkedBlockingQueue<Call>(1000);
	/** The channel frames sent, and how many of them the remote end has said are done. */
	private long channelsSent;
	private long channelsDone;
	private final Object channelLock = new Object();

	/**
	 * Client side: opens a message connection of the given kind to the host and port of con.
	 */
	public MessageConnection(ControlConnection con, short kind) throws MessagingException
	{
		super(con.getHost(), con.getPort(), kind);
	}

	/**
	 * Server side: an accepted socket whose magic number and kind have been read from in.
	 */
	public MessageConnection(Socket socket, InputStream in) throws IOException
	{
		super(socket, in);
	}

	/**
	 * Starts the reading and dispatching threads, once the handshake is done.
	 */
	public void start(Handler handler)
	{
		// Set before the threads start, so the first frame already finds it.
		this.handler = handler;
		Thread reader = new Thread(this, "Raldemex messaging reader " + this);
		reader.setDaemon(true);
		reader.start();
		Thread dispatcher = new Thread(new Runnable() {
			public void run() {
				dispatch();
			}
		}, "Raldemex messaging dispatcher " + this);
		dispatcher.setDaemon(true);
		dispatcher.start();
	}

	/**
	 * Frames are handed to the proxy registered last; null drops them.
	 */
	public void setReceiverProxy(MessageReceiver_Proxy proxy)
	{
		handler = proxy;
	}

	public void setSenderProxy(MessageSender_Proxy proxy)
	{
		handler = proxy;
	}

	public void run()
	{
		try {
			while (!isClosed()) {
				// Every branch reads its whole frame before queueing, which keeps the stream at a
				// frame boundary.
				short type = in.getInt8();
				switch (type) {
				case MESSAGE: {
					boolean requestAck = in.getBool();
					Message message = Message.read(in);
					queue(new Call() {
						public void to(Handler h) throws MessagingException {
							h.onMessage(message, requestAck);
						}
					});
					break;
				}
				case ACK: {
					long sequenceNum = in.getUInt64();
					boolean nack = in.getBool();
					long lowestToReplay = in.getUInt64();
					queue(new Call() {
						public void to(Handler h) throws MessagingException {
							h.onAck(sequenceNum, nack, lowestToReplay);
						}
					});
					break;
				}
				case ERROR: {
					long sequenceNum = in.getUInt64();
					int level = in.getInt32();
					String message = in.getNullTerminatedStringWithLenPrefix(4);
					queue(new Call() {
						public void to(Handler h) throws MessagingException {
							h.onError(sequenceNum, level, message);
						}
					});
					break;
				}
				case ADD_CHANNELS:
				case REMOVE_CHANNELS:
				case REMOVE_ALL_CHANNELS: {
					// REMOVE_ALL_CHANNELS has no body, so nothing more is read for it.
					String[] channels = type == REMOVE_ALL_CHANNELS ? new String[0] : in.getStrings();
					queue(new Call() {
						public void to(Handler h) throws MessagingException {
							h.onChannels(type, channels);
							// CHANNELS_DONE goes out only after the handler has made the change.
							// If onChannels throws, no confirmation is sent and the remote wait
							// fails.
							send("Confirming channels", new Frame() {
								public void write() throws IOException {
									out.putInt8(CHANNELS_DONE);
								}
							});
						}
					});
					break;
				}
				case CHANNELS_DONE:
					// No call is queued for this frame, so it never waits behind a full queue.
					synchronized (channelLock) {
						channelsDone++;
						channelLock.notifyAll();
					}
					break;
				case PING: // only shows that the connection still works; nothing is answered
					break;
				case DISCONNECT: {
					boolean clean = in.getBool();
					String reason = in.getNullTerminatedStringWithLenPrefix(4);
					// The connection is closed before the call is queued, as onDisconnect
					// promises. The return skips onConnectionLost, but finally still queues END.
					close();
					queue(new Call() {
						public void to(Handler h) throws MessagingException {
							h.onDisconnect(clean, reason);
						}
					});
					return;
				}
				default:
					// After an unknown type the frame boundary is lost, so this is handled like a
					// lost connection.
					throw new IOException("Unknown frame type " + type);
				}
			}
		} catch (IOException e) {
			// lost() is false when this end had already closed the socket, so a local close or
			// disconnect reports no loss.
			if (lost())
				queue(new Call() {
					public void to(Handler h) throws MessagingException {
						h.onConnectionLost("Connection lost: " + e.getMessage());
					}
				});
		} finally {
			synchronized (channelLock) {
				// Wakes any sendChannels waiter, which then sees isClosed and fails at once rather
				// than after its timeout.
				channelLock.notifyAll();
			}
			// Always queued last, so the dispatcher ends only after handling every call queued
			// before it.
			queue(END);
		}
	}

	/** Queues a call for the dispatching thread, waiting while the queue is full. */
	private void queue(Call call)
	{
		try {
			calls.put(call);
		} catch (InterruptedException e) {
			// The interrupt flag is kept. offer never blocks, so the call is dropped if the queue
			// is still full.
			Thread.currentThread().interrupt();
			calls.offer(call);
		}
	}

	/**
	 * Hands the queued frames to the Handler. One that throws closes the connection, and the
	 * frames after it are dropped.
	 */
	private void dispatch()
	{
		boolean failed = false;
		try {
			for (Call call = calls.take(); call != END; call = calls.take()) {
				Handler h = handler;
				// Calls are still taken after a failure or while no handler is set, so the reader
				// never blocks on a full queue.
				if (failed || h == null)
					continue;
				try {
					call.to(h);
				} catch (MessagingException e) {
					logger.warn("MessageConnection.dispatch() - " + this + ": " + e.getMessage());
					failed = true;
					// Only the first failure reports the loss. The reader then fails on the closed
					// socket, finds it already closed and does not report again.
					if (lost())
						h.onConnectionLost("Connection lost: " + e.getMessage());
				}
			}
		} catch (InterruptedException e) {
			// the process is stopping
		}
	}

	/** Closes the connection; true unless it was closed already. */
	private boolean lost()
	{
		boolean wasClosed = isClosed();
		close();
		return !wasClosed;
	}

	/** Writes one frame. */
	private interface Frame
	{
		void write() throws IOException;
	}

	private void send(String what, Frame frame) throws MessagingException
	{
		// Locking out keeps one frame's bytes together when several threads send.
		synchronized (out) {
			try {
				if (isClosed())
					throw new IOException("Connection closed");
				frame.write();
				out.flush();
			} catch (IOException e) {
				throw failed(what + " on " + this, e);
			}
		}
	}

	public void sendMessage(Message message, boolean requestAck) throws MessagingException
	{
		send("Sending a message", new Frame() {
			public void write() throws IOException {
				out.putInt8(MESSAGE);
				out.putBool(requestAck);
				message.write(out, requestAck);
			}
		});
	}

	public void sendAck(long sequenceNum, boolean nack, long lowestToReplay) throws MessagingException
	{
		send("Sending an ack", new Frame() {
			public void write() throws IOException {
				out.putInt8(ACK);
				out.putUInt64(sequenceNum);
				out.putBool(nack);
				out.putUInt64(lowestToReplay);
			}
		});
	}

	public void sendError(long sequenceNum, int errorLevel, String message) throws MessagingException
	{
		send("Sending an error", new Frame() {
			public void write() throws IOException {
				out.putInt8(ERROR);
				out.putUInt64(sequenceNum);
				out.putInt32(errorLevel);
				out.putNullTerminatedStringWithLenPrefix(4, message);
			}
		});
	}

	/**
	 * Sends ADD_CHANNELS, REMOVE_CHANNELS or REMOVE_ALL_CHANNELS (whose channels are ignored), and
	 * returns once the remote end has made the change, so that what is sent to it afterwards, on
	 * any connection, is routed by the new channels.
	 */
	public void sendChannels(short op, String[] channels) throws MessagingException
	{
		long number;
		// Holding out across send and the increment keeps the numbers in wire order. send takes
		// the same monitor again, which is reentrant.
		synchronized (out) {
			send("Sending channels", new Frame() {
				public void write() throws IOException {
					out.putInt8(op);
					if (op != REMOVE_ALL_CHANNELS)
						out.putStrings(channels);
				}
			});
			number = ++channelsSent;
		}
		// The deadline is fixed once, so wakeups do not stretch the wait past thirty seconds.
		long end = System.currentTimeMillis() + CHANNELS_TIMEOUT_MILLIS;
		synchronized (channelLock) {
			while (channelsDone < number) {
				long left = end - System.currentTimeMillis();
				// isClosed covers the reader ending, which notifies this lock on its way out.
				if (isClosed() || left <= 0)
					throw new MessagingException("The channels sent on " + this + " were not confirmed");
				try {
					channelLock.wait(left);
				} catch (InterruptedException e) {
					throw new InterruptedMessagingException("Interrupted waiting for the channels on " + this);
				}
			}
		}
	}

	public void ping() throws MessagingException
	{
		send("Pinging", new Frame() {
			public void write() throws IOException {
				out.putInt8(PING);
			}
		});
	}

	/**
	 * Tells the remote end, if it can still be told, and closes the connection.
	 */
	public void disconnect(boolean clean, String reason)
	{
		synchronized (out) {
			try {
				// On a closed connection nothing is written, but close still runs.
				if (!isClosed()) {
					out.putInt8(DISCONNECT);
					out.putBool(clean);
					out.putNullTerminatedStringWithLenPrefix(4, reason);
					out.flush();
				}
			} catch (IOException e) {
				logger.debug("MessageConnection.disconnect() - " + this + ": " + e.getMessage());
			}
			// Closing inside the out lock keeps any other frame from being written after
			// DISCONNECT.
			close();
		}
	}
}
