package com.raldemex.message;

import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.util.Logger;

import java.util.concurrent.locks.ReentrantLock;

/**
 * What the local proxies of a remote receiver and of a remote sender share: their connections,
 * their lock and the state that MessageSenderImpl, MessageReceiverImpl and the reaper keep in them.
 */
abstract class MessageProxy implements MessageConnection.Handler
{
	private static final Logger logger = Logger.getLogger(MessageProxy.class);

	private final ControlConnection controlConnection;
	final MessageConnection messageConnection;
	private final String remoteProcessName;
	private final ReentrantLock mutex = new ReentrantLock();

	/** Set when the proxy is registered. */
	long connectionId;
	/**
	 * Volatile so that a flag set by the disconnecting thread is seen by threads sending or
	 * pinging. Once it is set, those calls throw DisconnectionInProgressException.
	 */
	volatile boolean m_pendingDisconnect;

	MessageProxy(ControlConnection controlConnection, MessageConnection messageConnection, String remoteProcessName)
	{
		this.controlConnection = controlConnection;
		this.messageConnection = messageConnection;
		this.remoteProcessName = remoteProcessName;
	}

	/** The ids of the remote end. */
	public abstract ComponentIDTuple getComponentIDs();

	/**
	 * Tells the remote end, if it can still be told, and closes the connection.
	 */
	public void disconnect(boolean clean, String message)
	{
		messageConnection.disconnect(clean, message);
	}

	public String getRemoteProcessName()
	{
		return remoteProcessName;
	}

	public String getRemoteAddress()
	{
		return messageConnection.getHost() + ":" + messageConnection.getPort();
	}

	public ControlConnection getControlConnection(String caller)
	{
		logger.debug(this + ".getControlConnection() for " + caller);
		return controlConnection;
	}

	public MessageConnection getMessageConnection(String caller)
	{
		logger.debug(this + ".getMessageConnection() for " + caller);
		return messageConnection;
	}

	/**
	 * Waits for the work in progress on the proxy to finish.
	 */
	void quiesce()
	{
		// Taking and releasing the lock returns only after the current holder has let go. It does
		// not keep later work out.
		lock();
		unlock();
	}

	public void lock()
	{
		mutex.lock();
	}

	public void unlock()
	{
		mutex.unlock();
	}

	/**
	 * Sends a ping frame, which fails once the connection is broken.
	 */
	void pingLocked() throws MessagingException
	{
		// A proxy being torn down fails with a disconnection error instead of pinging.
		if (m_pendingDisconnect)
			throw new DisconnectionInProgressException(this + " is being disconnected");
		messageConnection.ping();
	}

	public String toString()
	{
		// This calls the subclass's getComponentIDs, which prints null if used before the subclass
		// constructor has set its ids.
		return getClass().getSimpleName() + "<" + getComponentIDs() + " at " + messageConnection + ">";
	}
}
