package com.raldemex.message;

import com.raldemex.transport.rpc.ControlConnection;

/**
 * <p>
 * This class is used to establish TCP connections between senders and
 * receivers. It is also used to initiate and shutdown threads used by the 
 * messaging library.
 * </p>
 */
public class Messaging
{
    /**
     * This method must be called before using any other messaging library 
     * methods. Calling it again after a successful initialisation has no
     * effect.
     * <p>
     * This function is thread-safe
     */
	public static void initMessageTransfer()
	{
		// The class lock serialises concurrent first calls, so only one thread runs the init
		// sequence and the flag is set under the same lock.
		synchronized (Messaging.class)
		{
			if (messagingInitialised)
				return;

			MessageSenderImpl.init();
			MessageReceiverImpl.init();
			MessagingConnectionReaper.getInstance();
			// Set only after every init step returns, so if one of them throws, a later call
			// retries the whole sequence.
			messagingInitialised = true;
		}
	}
	
    /**
     * This method shuts down the connection reaper thread and the sender
     * and receiver sides of the messaging library.
     */
	public static void shutdownMessageTransfer()
	{
		// Unlike initialisation, shutdown takes no lock and does not reset messagingInitialised,
		// so a later initMessageTransfer call returns without re-initialising.
		MessagingConnectionReaper.shutdown();	
		MessageSenderImpl.shutdown();
		MessageReceiverImpl.shutdown();
	}
	
    /**
     *  This method initiates a connection from sender to receiver. It creates
     *  a proxy in the local process for the remote receiver.
     * @param con control connection to the remote server
     * @param callback This is an instance of an object implementing the the 
     * 			callback interface {@link com.raldemex.message.MessageSenderInterface
     * 			MessageSenderInterface}
     * @param channels the channels for this connection
     * @param faultTolerantSender whether the sender side of the connection
     * 			is fault tolerant
     * @param status return value for the function ... information about the 
     * 			receiver 
     * @throws MessagingException if there is a connection problem between 
     * 		the sender and receiver
     */ 
	public static MessageReceiverRemoteInterface connectSenderToReceiver_TCP(
				ControlConnection con,
				MessageSenderInterface callback,
				String[] channels,
				boolean faultTolerantSender,
				ConnectReceiverStatus status)
		throws MessagingException
	{
		// The second argument is passed as null here; the remaining arguments are handed through
		// unchanged and status is filled in by the proxy.
		return MessageReceiver_Proxy.connect(con, null, callback, channels,
				                         faultTolerantSender, status);
	}
	
	/**
	 * This method initiates a TCP connection from receiver to sender. It 
	 * creates a proxy in the local process for the remote sender.
	 * 
	 * @param con control connection to the remote server
	 * @param callback a user provided interface used to get callbacks about 
	 * 		the connection
	 * @param channels the channels for this local receiver
	 * @param disconnectSlowReceiver allow or disallow the sender to
	 * 		automatically disconnect a receiver if it is very slow (sender uses 
	 * 		a heuristic to ascertain that the receiver is slow) 
	 * @param faultTolerant Keep a deeper ack queue so that even remote
	 * 		sender failures are tolerated
	 * @param needsReplay if true, then the receiver will try to get older
	 * 		messages into its queue
	 * @param replayTimestamp accepts messages updated after this timestamp only
	 * @param status return value for the function ... information about the 
	 * 		sender
	 * @return a proxy to the remote sender for methods to update the 
	 * 		sender/receiver connection
	 * @throws MessagingException if the connection cannot be established
	 */
	public static MessageSenderRemoteInterface 
					connectReceiverToSender_TCP(
				ControlConnection con,
				MessageReceiverInterface callback,
				String channels[],
				boolean disconnectSlowReceiver,
				boolean faultTolerant,
				boolean needsReplay,
				long replayTimestamp,
				ConnectSenderStatus status)
		throws MessagingException
	{
		// As for the sender side, null is passed as the second argument and status is filled in by
		// the proxy with the remote sender's ids.
		return MessageSender_Proxy.connect(con, null, callback, channels,
				   disconnectSlowReceiver, faultTolerant,
				   needsReplay, replayTimestamp, status);
	}
	
	/**
	 * Disconnect a sender from a remote receiver
	 * 
	 * @param sender the sender proxy for the connection
	 * @param receiver the remote receiver proxy for the connection
	 * @throws MessagingException if there is a problem disconnecting the sender
	 */
	 public static void disconnectSenderFromReceiver(
	                                   MessageSenderInterface sender, 
	                                   MessageReceiverRemoteInterface receiver)
		throws MessagingException
	 {
		 // A null receiver proxy is ignored, so disconnecting an unconnected sender is a no-op;
		 // the sender argument itself is never used.
		 if (receiver != null)
			 receiver.disconnect();
	 }
	
	/**
	 * Disconnect a receiver from a remote sender 
	 * 
	 * @param receiver the receiver
	 * @param sender the sender proxy for the connection
	 * @throws MessagingException if there is a problem disconnecting the sender
	 */
	public static void disconnectReceiverFromSender(
	                                    MessageReceiverInterface receiver,
	                                    MessageSenderRemoteInterface sender)
		throws MessagingException
	{
		// A null sender proxy is ignored; the receiver argument itself is never used.
		if (sender != null)
			sender.disconnect();
	}
	
	/**
	 * Output holder filled in by connectReceiverToSender_TCP; callers pass a fresh instance and
	 * read it after the call returns.
	 */
	public static class ConnectSenderStatus 
	{
	    /**
	     * The sender ids, returned to the receiver.
	     */
	    public ComponentIDTuple senderIDs;
	    /**
	     * This flag, when true, indicates that this connection has 
	     * been configured as being drop-tolerant on the other side
	     */
	    public boolean faultTolerant;
	}
	
	/**
	 * Output holder filled in by connectSenderToReceiver_TCP with the settings the receiver asked
	 * for.
	 */
	public static class ConnectReceiverStatus 
	{
	    /**
	     * The receiver ids, returned to the sender.
	     */
	    public ComponentIDTuple receiverIDs;
	    /**
	     * This flag, when true, indicates that the receiver will be 
	     * automatically disconnected if this sender detects it to be too
	     * slow
	     */
	    public boolean disconnectIfSlow;
	    /**
	     * This flag, when true, indicates that this connection has 
	     * been configured as being drop-tolerant on the other side
	     */
	    public boolean faultTolerant;
	    /**
	     * This flag, when true, indicates that the receiver needs
	     * older messages to be replayed
	     */
	    public boolean needsReplay;
	    /**
	     * If needsReplay is true, then replay will pick up all un-acked
	     * messages "newer than" this timestamp
	     */
	    public long newerThan;
	}

	/**
	 * Read and written only while holding the Messaging class lock in initMessageTransfer.
	 */
	static boolean messagingInitialised = false;
}
