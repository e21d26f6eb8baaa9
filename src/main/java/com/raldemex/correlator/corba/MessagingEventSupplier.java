/*
 * Bridges a SharedReceiver to an EventConsumer. connect registers a new supplier with the
 * receiver, and the receiver then calls sendMessage, which converts the event messages into client
 * Event objects, hands the batch to the consumer and acknowledges the sequence numbers back to the
 * receiver. initMutex is held for the whole of connect, so that messages or disconnects arriving
 * meanwhile wait until m_receiver is set. The object monitor, together with the m_active and
 * m_disconnecting flags, serialises deliveries against shutdown. Once disconnect or
 * remoteDisconnect has quiesced the supplier, later messages are not delivered; they are only
 * acknowledged while a receiver is still set.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.event.DisconnectableEventConsumer;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventMessage;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverInterface;
import com.raldemex.message.MessagingException;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.util.Logger;

/**
 * Event supplier that passes events arriving through a SharedReceiver
 * on to an EventConsumer and acknowledges them.
 */
public class MessagingEventSupplier implements EventSupplier,
		MessageReceiverInterface {
	/**
	 * Advanced only in the constructor, which is called only from connect while the class lock is
	 * held, so logical ids start at 1 and are not handed out twice.
	 */
	private static long globalId=1;

	protected volatile SharedReceiver m_receiver;
	private EventConsumer m_consumer;	
	/**
	 * Set by quiesce and never cleared; from then on sendMessage stops delivering.
	 */
	boolean m_disconnecting;
	/**
	 * True while an operation owns the supplier; waitForOperation sets it and finishOperation
	 * clears it.
	 */
	boolean m_active;
	long m_logicalId;
	private Object initMutex=new Object();
	
	private static Logger logger = Logger.getLogger(MessagingEventSupplier.class);

	/**
	 * static synchronized, so only one connect runs at a time across all suppliers.
	 */
	public static synchronized MessagingEventSupplier connect(CorrelatorManagement_TCP parent,
			                                     SharedReceiver receiver,
			                                     EventConsumer consumer,
			                                     ControlConnection controlCon,
			                                     String channels[],
			                                     boolean disconnectSlow)
			                             throws MessagingException
	{
		logger.debug("MessagingEventSuppler.connect()");
		MessagingEventSupplier supplier = new MessagingEventSupplier(parent,consumer);
		synchronized(supplier.initMutex){
		    // The receiver may start calling sendMessage during this call. Those calls block on
		    // initMutex until m_receiver is assigned below, so their acks have a receiver to go
		    // to.
		    receiver.connect(controlCon,supplier,channels,disconnectSlow);
		    supplier.m_receiver=receiver;
		}
        logger.debug("MesssagingEventSupplier.connect() - Returning");
		return supplier;
	}
	
	private MessagingEventSupplier(CorrelatorManagement_TCP parent,EventConsumer consumer)
	{
		m_receiver = null;
		m_consumer = consumer;
		m_disconnecting = false;
		m_active = false;
		m_logicalId=globalId++;
	}	
	
	public void disconnect()
		throws EngineException
	{
		logger.debug("MessagingEventSupplier.disconnect() - "+this);
		disconnect(true);
	}
	
	public void disconnect(boolean validConnection)
		throws EngineException
	{
		logger.debug("MessagingEventSupplier.disconnect(boolean) - "+this);
		// Quiescing first ensures no delivery is in progress when the supplier is detached from
		// the receiver.
		quiesce();
		try{
		   if (m_receiver!=null) m_receiver.disconnectEventSupplier(this);
		}
		catch(MessagingException e){
			throw new EngineException(e);
		}
		m_receiver = null;
		logger.debug("MessagingEventSupplier.disconnect(boolean) - "+this+" done");
	}	

	public void remoteDisconnect(String message)
		throws EngineException
	{
        logger.debug("MessagingEventSupplier.remoteDisconnect() - "+message);
		// Cleared before quiescing, so messages arriving from now on are neither delivered nor
		// acknowledged to the disconnected receiver.
		m_receiver = null;
		quiesce();
		// Only consumers implementing DisconnectableEventConsumer are told of the remote
		// disconnect, and they receive its message.
		if(m_consumer instanceof DisconnectableEventConsumer)
		  ((DisconnectableEventConsumer)m_consumer).disconnect(message);
	}

	private void quiesce()
	{
		logger.debug("MessagingEventSupplier.quiesce()");
		synchronized(initMutex){ } // wait until a connect in progress has finished
		synchronized (this) {
		    // A second disconnect returns here without waiting.
		    if(m_disconnecting)
		    {
			    logger.debug("MessagingEventSupplier.quiesce() - already quiesced");
			    return;
		    }
		    m_disconnecting = true;
		    // Claims the active flag and never releases it, so no later operation can take it.
		    waitForOperation();
		}
        logger.debug("MessagingEventSupplier.quiesce() - Done");
	}

	private synchronized void waitForOperation()
	{
		logger.debug("MessagingEventSupplier.waitForOperation()");
		// wait releases the monitor while blocked. An interrupt is logged and the loop waits
		// again, so this returns only once the flag is free.
		while (m_active)
		{
			try {
				wait();
			} catch (InterruptedException ie) {
				// ignored
				logger.debug(ie.toString()+" - "+ie.getMessage());
			}
		}
		m_active = true;
		logger.debug("MessagingEventSupplier.waitForOperation() - Done");
	}

	private synchronized void finishOperation()
	{
		logger.debug("MessagingEventSupplier.finishOperation()");
		m_active = false;
		notifyAll();
	}

	public void sendMessage(Message message, boolean requestAck)
		throws MessagingException
	{
		boolean debugEnabled=logger.debugEnabled();
		if(debugEnabled)logger.debug("MessagingEventSupplier.sendMessage() - "+message);
		// only event messages (type 0) are handled
		if (message.getType()!=0)
			return;

		synchronized(initMutex){ } // wait until a connect in progress has finished
		synchronized (this)
		{
			// Read once, as remoteDisconnect clears m_receiver without this lock.
			SharedReceiver receiver = m_receiver;
			if (m_disconnecting)
			{
			    if (receiver!=null){
				    if(debugEnabled)logger.debug("MessagingEventSupplier.sendMessage() - Acking because we are disconnecting");
				    // The message's last sequence number is acked so the receiver can release it
				    // even though its events are dropped.
				    receiver.sendAck(this,message.getLastSequenceNumber());
				}
			    return;
			}
			
			try
			{
				waitForOperation();
				// With zero events, nothing is delivered and no ack is sent.
				int numEvents = message.getEventSeq().getNumber();
				EventMessage events[] = message.getEventSeq().getEventMessages();
				if(debugEnabled)logger.debug("MessagingEventSupplier.sendMessage() - got "+numEvents+" events");
				if (numEvents>0)
				{
					Event[] clientEvents = new Event[numEvents];
					for (int i=0; i<numEvents; i++)
					{
						// Each event keeps the channel and timestamp from its message entry.
						clientEvents[i] = new Event(events[i].getEvent());
						clientEvents[i].setChannel(events[i].getChannel());
						clientEvents[i].setTime(events[i].getTimestamp());
					}
					try {
						if(debugEnabled)logger.debug("MessagingEventSupplier.sendMessage() - Sending event to client");
						// A consumer exception is logged and does not stop the ack below, so a
						// failing listener still advances the receiver's sequence.
						m_consumer.sendEvents(clientEvents);
					}
					catch(Exception e)
					{
						logger.error("Event supplier failed to deliver events due to exception in event listener: ", e);
					}
					if(debugEnabled)logger.debug("MessagingEventSupplier.sendMessage() - Trying to send ack - m_receiver="+m_receiver);
					receiver = m_receiver;
					if (receiver!=null){
						// For example, a message starting at sequence 100 with 5 events is acked
						// up to 104.
						receiver.sendAck(this,message.getFirstSequenceNumber()+numEvents-1); // ack up to the last delivered event
						if(debugEnabled)logger.debug("MessagingEventSupplier.sendMessage() - Done sending acks");
					}
				}
			}
			catch(MessagingException me)
			{
				logger.debug("MessagingEventSupplier.sendMessage() - Got exception while calling sendEvents",me);
			}
			finally
			{
				// Releases the active flag even when building events or acking throws, so a later
				// quiesce is not blocked forever.
				finishOperation();
			}
		}
	}

	public void sendMessage(Message message)
		throws MessagingException
	{
		sendMessage(message,false);
	}

	public ComponentIDTuple getComponentIDs()
	{
		// The first element is always 0; the second is this supplier's logical id, for example 3
		// for the third supplier created.
		return new ComponentIDTuple(0,m_logicalId);
	}
}
