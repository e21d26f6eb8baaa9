package com.raldemex.message;

import com.raldemex.correlator.corba.SharedReceiver;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * Keeps track of the remote senders connected to this receiver.
 */
public class MessageReceiverImpl {


	/**
	 * Static singletons, set by init; methods that use ackThread need init to have run first.
	 */
	private static MessageReceiverImpl servant;
	private static MessageAcknowledgementThread_TCP ackThread;
	
	private final static Logger logger = Logger.getLogger(MessageReceiverImpl.class);
	
	private final static Map<ComponentIDTuple,MessageSender_Proxy> senderMap = new HashMap<ComponentIDTuple,MessageSender_Proxy>();
	private final static Mutex senderMapMutex = new Mutex();
	
	public static void init() {
		servant = new MessageReceiverImpl();
		
		ackThread = new MessageAcknowledgementThread_TCP();
		Thread t = new Thread(ackThread,"Raldemex messaging library acknowledgement thread");
		// Daemon thread, so it does not keep the JVM alive after shutdown.
		t.setDaemon(true);
		t.start();
	}
	
	public static void shutdown() {
		if (ackThread != null)
			ackThread.stop();
		
		// Iterates over a copy of senderMap, since each disconnect removes its sender from it.
		synchronized (senderMap) {
			Map<ComponentIDTuple,MessageSender_Proxy> senders = new HashMap<ComponentIDTuple,MessageSender_Proxy>(senderMap);
			Iterator<ComponentIDTuple> it = senders.keySet().iterator();
			while (it.hasNext()) {
				ComponentIDTuple key = it.next();
				logger.info("MessageReceiverImpl.shutdown() - Disconnecting remote sender "+key);
				
				try {
					senders.get(key).disconnect();
				} catch (MessagingException ex) {
					logger.warn("MessageReceiverImpl.shutdown() - Caught exception while disconnecting remote sender "+key+" - "+ex.getMessage());
				}				
			}
		}
	
	}
	
	public void disconnectSender(ComponentIDTuple senderPhysicalId, boolean clean, byte[] message) throws MessagingException {
		try {
			// Decodes the message with the platform default charset, and passes connection id 0 so
			// any connection for this id is matched.
			disconnectSender(senderPhysicalId, 0, clean, new String(message), false);
		} catch (MessagingException ex) {
			logger.warn("MessageReceiverImpl.disconnectSender() - "+ ex.getMessage());
			throw new MessagingException(ex.getMessage());
		}
	}
	
	
	
	public static MessageReceiverImpl getImplementation() {
		return servant;
	}
	
	/**
	 * Returns false if no sender is registered under id, or if its connection id differs (the
	 * sender has reconnected since).
	 */
	public static boolean removeSenderProxy(ComponentIDTuple id, long connectionId) {
		try {
			senderMapMutex.lock();
		
			synchronized (senderMap) {
				return removeSenderProxyLocked(id, connectionId);
				
			}
		} finally {
			senderMapMutex.unlock();
		}
	}

	public static void requestImmediateAck(long id, long sequenceNum) {
		ackThread.immediateAck();
	}
	
	/**
	 * Incremented only while senderMapMutex and the senderMap monitor are held.
	 */
	private static long nextConnectionId = 1;


	
	/***
	 * senderPhysicalId - identifies the sender (including a physical 'address')
	 * connectionId - if this is zero, you are saying you just want to disconnect
	 *          whatever connection is of that id, valid or not. Otherwise, you are
	 *          checking the connection is logically the same connection as above.
	 */
	public static void disconnectSender(ComponentIDTuple senderPhysicalId, long connectionId, boolean clean, String message) 
		throws MessagingException
	{	
		disconnectSender(senderPhysicalId, connectionId, clean, message, true);
	}
	
	public static void disconnectSender(ComponentIDTuple senderPhysicalId, long connectionId, boolean clean, String message, boolean remoteAsWell) 
		throws MessagingException
	{	
		MessageSender_Proxy localSender = null;

		try {
			senderMapMutex.lock();
			
			synchronized (senderMap) {
				localSender = senderMap.get(senderPhysicalId);
				if (localSender == null) {
					String msg = "The sender was not already connected to this receiver";
					logger.debug("MessageReceiverImpl.disconnectSender() - "+msg);
					throw new MessagingException(msg);
				}
				// if we specified a valid senderID
				if (connectionId != 0 && connectionId != localSender.connectionId) {
					String msg = "The sender has already re-connected to this receiver";
					logger.debug("MessageReceiverImpl.disconnectSender() - "+msg);
					throw new MessagingException(msg);
				}
		
				// so we don't have more than one thread 
				// trying to disconnect the same sender
				if (localSender.m_pendingDisconnect)
					return;
				localSender.m_pendingDisconnect = true;
			}
		} finally {
			senderMapMutex.unlock();
		}
		// wait for them to finish
		localSender.quiesce();

		// remove this sender from the lists so we don't accept
		// any more messages from this sender
		
		try {
			senderMapMutex.lock();
			synchronized (senderMap) {
				// Passes the proxy's own connectionId so the remove always matches the same proxy.
				removeSenderProxyLocked(senderPhysicalId, localSender.connectionId);
			}
		} finally {
			senderMapMutex.unlock();
		}	
		
		// Only callbacks of this type are notified; the cast is to SharedReceiver, so a callback
		// of the interface type that is not a SharedReceiver would throw ClassCastException.
		if (!(localSender.getReceiverCallback() instanceof MessageReceiverRemoteDisconnectCallback)) {
			logger.debug("MessageReceiverImpl.disconnectSender() - ignoring receiver callback as not a MessageReceiverRemoteDisconnectCallback: "+localSender.getReceiverCallback());
		} else {
			SharedReceiver receiver = (SharedReceiver) localSender.getReceiverCallback();
			
			// notify the receiver of the disconnect
			logger.debug("MessageReceiverImpl.disconnectSender() is calling onReceiverRemoteDisconnect on "+receiver);
			receiver.onReceiverRemoteDisconnect(localSender, clean, message);
		}
		
		if (remoteAsWell) {
			// if they weren't the one who asked to be disconnected from
			// us, then they want to know we disconnected, so call them 
			// back
			localSender.disconnect(clean, message);
		}

	}
	
	public static void registerConnection(ComponentIDTuple senderId, MessageSender_Proxy localSender) throws MessagingException {
		try {
			senderMapMutex.lock();
			synchronized (senderMap) {
				addSenderProxyLocked(senderId, localSender);
			}
		} finally {
			senderMapMutex.unlock();
		}	
	}  
	
	private static void addSenderProxyLocked(ComponentIDTuple id, MessageSender_Proxy sender) {

		senderMap.put(id, sender);
		ackThread.addSender(id, sender);

		MessagingConnectionReaper.getInstance().addSender(id, sender);

		ControlConnection con = sender.getControlConnection("addSenderProxyLocked");
		con.setSenderProxy(sender);
		MessageConnection msgcon = sender.getMessageConnection("addSenderProxyLocked");
		msgcon.setSenderProxy(sender);
		// Each registration receives a new, nonzero id, so a caller holding an older id cannot
		// disconnect a newer connection.
		sender.connectionId = nextConnectionId++;
	}

	private static boolean removeSenderProxyLocked(ComponentIDTuple id, long connectionId) {

		MessageSender_Proxy sender = senderMap.get(id);
		if (sender != null) {
			if (sender.connectionId != connectionId) {
				return false;
			}
			ControlConnection con = sender.getControlConnection("removeSenderProxyLocked");
			con.setSenderProxy(null);
			MessageConnection msgcon = sender.getMessageConnection("removeSenderProxyLocked");
			msgcon.setSenderProxy(null);
			
			MessagingConnectionReaper.getInstance().removeSender(id);
			
			ackThread.removeSender(id);
			
			senderMap.remove(id);
			return true;
		}
		return false;
	}
};
