package com.raldemex.message;

import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * Keeps track of the remote receivers connected to this sender.
 */
public class MessageSenderImpl {
	/**
	 * Static singleton, set by init.
	 */
	private static MessageSenderImpl servant;
	
	final static Map<ComponentIDTuple,MessageReceiver_Proxy> receiverMap = new HashMap<ComponentIDTuple,MessageReceiver_Proxy>();
	final static Mutex receiverMapMutex = new Mutex();
	
	
	protected static final Logger logger = Logger.getLogger(MessageSenderImpl.class);
	
	public static void init() {
		servant = new MessageSenderImpl();
	}
	
	public static void shutdown() {
		// Iterates over a copy taken under the locks, since each disconnect removes its receiver
		// from the map.
		Map<ComponentIDTuple,MessageReceiver_Proxy> receivers;
		try {
			receiverMapMutex.lock();
			synchronized (receiverMap) {
				receivers = new HashMap<ComponentIDTuple,MessageReceiver_Proxy>(receiverMap);
			}
		} finally {
			receiverMapMutex.unlock();
		}
		Iterator<ComponentIDTuple> it = receivers.keySet().iterator();
		while (it.hasNext()) {
			ComponentIDTuple key = it.next();
			logger.info("shutdown() - Disconnecting remote receiver "+key);
			try {
				receivers.get(key).disconnect();
				logger.debug("MessageSenderImpl.shutdown() - Done disconnecting remote receiver "+key);
			} catch (MessagingException me) {
				logger.warn("MessageSenderImpl.shutdown() - Caught exception while disconnecting remote receiver "+key+": "+me.getMessage());
			}
		}
	}
	
	public static MessageSenderImpl getImplementation() {
		return servant;
	}

	/**
	 * Incremented only while receiverMapMutex and the receiverMap monitor are held.
	 */
	private static long nextConnectionId = 1;

	private static void addReceiverProxyLocked(ComponentIDTuple id, MessageReceiver_Proxy localReceiver) {
		
		receiverMap.put(id, localReceiver);

		MessagingConnectionReaper.getInstance().addReceiver(id, localReceiver);

		ControlConnection con = localReceiver.getControlConnection("addReceiverProxyLocked");
		con.setReceiverProxy(localReceiver);
		MessageConnection msgcon = localReceiver.getMessageConnection("addReceiverProxyLocked");
		msgcon.setReceiverProxy(localReceiver);
		localReceiver.connectionId = nextConnectionId++;
	}

	/**
	 * The map lookup happens before the locks are taken, so under them the proxy must still be the
	 * one mapped and hold connectionId; that keeps a newer connection for the same id from being
	 * removed.
	 */
	public static void removeReceiverProxy(ComponentIDTuple id, long connectionId) {

		logger.debug("MessageSenderImpl.removeReceiverProxy() - starting");
		MessageReceiver_Proxy receiverProxy = receiverMap.get(id);
		if (receiverProxy != null) {
			try {
				receiverMapMutex.lock();
			
				synchronized (receiverMap) {
					if (receiverProxy != receiverMap.get(id) || receiverProxy.connectionId != connectionId) {
						return;
					}
					ControlConnection controlCon = receiverProxy.getControlConnection("removeReceiverProxy"); 
					controlCon.setReceiverProxy(null);
					MessageConnection messageCon = receiverProxy.getMessageConnection("removeReceiverProxy");
					messageCon.setReceiverProxy(null);
				
					
					MessagingConnectionReaper.getInstance().removeReceiver(id);

					receiverMap.remove(id);

				}
			} finally {
				receiverMapMutex.unlock();
			}
		}
		logger.debug("MessageSenderImpl.removeReceiverProxy() - done");
	}

	/***
	 * remotePhysicalId - identifies the receiver (including a physical 'address')
	 * connectionId - if this is zero, you are saying you just want to disconnect
	 *          whatever connection is of that id, valid or not. Otherwise, you are
	 *          checking the connection is logically the same connection as above.
	 */
	public static void disconnectReceiver(ComponentIDTuple remotePhysicalId, long connectionId, boolean clean, String message) 
			throws MessagingException
	{	
		disconnectReceiver(remotePhysicalId, connectionId, clean, message, true);
	}
	
	public static void disconnectReceiver(ComponentIDTuple remotePhysicalId, long connectionId, boolean clean, String message, boolean remoteAsWell) 
			throws MessagingException
	{
		MessageReceiver_Proxy localReceiver = null;
		if (logger.debugEnabled())
			logger.debug("MessageSenderImpl.disconnectReceiver() - remote Physical id: "+remotePhysicalId+", clean: "+clean+", message: \""+message+"\", remoteAsWell: "+remoteAsWell);

		try {
			receiverMapMutex.lock();

			synchronized (receiverMap) {
				if (!receiverMap.containsKey(remotePhysicalId)) {
					String msg = "The receiver was not already connected to this sender";
					logger.debug("MessageSenderImpl.disconnectReceiver - "+msg);
					throw new MessagingException(msg);
				}
				localReceiver = receiverMap.get(remotePhysicalId);

				// if we specified a valid recieverID
				if (connectionId != 0 && localReceiver.connectionId != connectionId) {
					String msg = "The receiver has already re-connected to this sender";
					logger.debug("MessageSenderImpl.disconnectReceiver - "+msg);
					throw new MessagingException(msg);
				}

				// Unlike the sender side, repeated callers are not turned away here; the identity
				// check after quiesce stops a second removal.
				localReceiver.m_pendingDisconnect = true;

			}
		} finally {
			receiverMapMutex.unlock();
		}
		// Runs outside the locks so that in-flight work on the receiver can finish.
		localReceiver.quiesce();

		// remove this receiver from the lists so we don't accept
		// any more messages from this receiver

		try {
			receiverMapMutex.lock();
			synchronized (receiverMap) {
				// is it already removed under our noses?
				if (localReceiver != receiverMap.get(remotePhysicalId))
					return;

				logger.debug("MessageSenderImpl.disconnectReceiver() - calling removeReceiverProxy()...");
				// Called with the locks already held, so removeReceiverProxy locks
				// receiverMapMutex again; this relies on Mutex being reentrant.
				removeReceiverProxy(remotePhysicalId,localReceiver.connectionId);
			}

		} finally {
			receiverMapMutex.unlock();
		}					

		logger.debug("MessageSenderImpl.disconnectReceiver() - calling callbacks.receiverDisconnected()...");		
		
		if (!(localReceiver.getSenderCallback() instanceof MessageSenderRemoteDisconnectCallback)) {
			logger.debug("MessageSenderImpl.disconnectReceiver() - ignoring sender callback as not a MessageSenderRemoteDisconnectCallback: "+localReceiver.getSenderCallback());
		} else {
			MessageSenderRemoteDisconnectCallback callback = (MessageSenderRemoteDisconnectCallback) localReceiver.getSenderCallback();
			logger.debug("MessageSenderImpl.disconnectReceiver() is calling onSenderRemoteDisconnect on "+callback);
			callback.onSenderRemoteDisconnect(localReceiver, clean, message);
		}
		
		
		if (remoteAsWell) {
			logger.debug("MessageSenderImpl.disconnectReceiver() - calling localReceiver.disconnect()...");
			localReceiver.disconnect(clean, message);
		}

	}


	public static void registerConnection(ComponentIDTuple receiverPhysicalId, MessageReceiver_Proxy localReceiver) throws MessagingException {
	try {
		receiverMapMutex.lock();

	synchronized (receiverMap) {
		addReceiverProxyLocked(receiverPhysicalId, localReceiver);
	}
	} finally {
		receiverMapMutex.unlock();
	}
	} 

/**
	Get a receiver proxy matching specified Physical ID. Locks the proxy so 
	you must unlock it again.
*/
	public static MessageReceiver_Proxy getLockedReceiverProxy(ComponentIDTuple id) {

	try {
		receiverMapMutex.lock();
	
	synchronized (receiverMap) {
		if (receiverMap.containsKey(id)) {
			MessageReceiver_Proxy receiver = receiverMap.get(id);
			receiver.lock();
			return receiver;
		}
	}
	} finally {
		receiverMapMutex.unlock();
	}

	return null;
	}
	
	public void disconnectReceiver(ComponentIDTuple receiverPhysicalId, boolean clean, byte[] message) throws MessagingException {
			try {
				// Decodes the message with the platform default charset; remoteAsWell is false
				// because the remote side asked for the disconnect.
				disconnectReceiver(receiverPhysicalId, 0, clean, new String(message), false);
			} catch (MessagingException me) {
				logger.warn("MessageSenderImpl.disconnectReceiver() - "+ me.getMessage());
				throw me;
			}
		}
	
}
