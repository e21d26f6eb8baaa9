package com.raldemex.transport.rpc;

import com.raldemex.message.MessagingException;
import com.raldemex.message.TimeoutException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One TCP connection of the messaging protocol (see ControlConnection for the frames). A client
 * connection opens with the 32-bit magic number MAGIC and one byte saying what kind of connection
 * it is, so that the port can also serve HTTP.
 */
public class Connection
{
	/** Daemon threads that send acknowledgements and other work off the reading threads. */
	public static final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Raldemex messaging pool thread");
			// Without this, idle pool threads, which a cached pool keeps for a minute, would hold
			// the JVM open after main ends.
			t.setDaemon(true);
			return t;
		}
	});

	/** "RMX1": the first four bytes of every messaging connection. */
	public static final int MAGIC = 0x524D5831;
	/**
	 * The kind byte of a control connection, written as an int8 after MAGIC.
	 */
	public static final short KIND_CONTROL = 0;
	/** A message connection from a sender to the remote receiver. */
	public static final short KIND_SENDER = 1;
	/** A message connection from a receiver to the remote sender. */
	public static final short KIND_RECEIVER = 2;

	private static final int CONNECT_TIMEOUT_MILLIS = 10000;

	protected final Socket socket;
	private final String host;
	private final int port;
	protected final InputStream in;
	protected final OutputStream out;
	private volatile boolean closed;

	/**
	 * Client side: connects and writes the magic number and the kind.
	 */
	protected Connection(String host, int port, short kind) throws MessagingException
	{
		this.host = host;
		this.port = port;
		socket = new Socket();
		try {
			// The connect is bounded, so an unreachable host fails after ten seconds rather than
			// after the system default.
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
			// Frames are small and flushed one at a time, so Nagle's delay would hold each one
			// back.
			socket.setTcpNoDelay(true);
			in = new InputStream(new BufferedInputStream(socket.getInputStream()));
			out = new OutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// The magic number and kind are not flushed here. They go out with the first flush of
			// the handshake that follows.
			out.putUInt32(MAGIC);
			out.putInt8(kind);
		} catch (SocketTimeoutException e) {
			// close touches only the socket, so it works even though in or out may not be assigned
			// yet.
			close();
			throw new TimeoutException("Timed out connecting to " + host + ":" + port);
		} catch (IOException e) {
			close();
			throw new MessagingException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Server side: an accepted socket whose magic number and kind have been read from in.
	 */
	public Connection(Socket socket, InputStream in) throws IOException
	{
		this.socket = socket;
		// On the server side this is the peer's address and port, not a host name.
		this.host = socket.getInetAddress().getHostAddress();
		this.port = socket.getPort();
		this.in = in;
		this.out = new OutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public InputStream getInput()
	{
		return in;
	}

	/**
	 * Writers lock the stream while they write one frame.
	 */
	public OutputStream getOutput()
	{
		return out;
	}

	/**
	 * The remote host, as given to the client side constructor.
	 */
	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void close()
	{
		// The flag is set before the socket closes, so a thread failing on the closed socket
		// already sees isClosed() true.
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Closes the connection after an I/O failure and returns the exception to throw.
	 */
	protected MessagingException failed(String what, IOException e)
	{
		// After an I/O failure the stream may stop in the middle of a frame, so the connection is
		// never reused.
		close();
		if (e instanceof SocketTimeoutException)
			return new TimeoutException(what + ": timed out");
		return new MessagingException(what + ": " + e.getMessage(), e);
	}

	public String toString()
	{
		return getClass().getSimpleName() + "<" + host + ":" + port + ">";
	}
}
