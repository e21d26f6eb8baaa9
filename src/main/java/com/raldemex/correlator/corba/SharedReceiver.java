package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventDemultiplexer;
import com.raldemex.message.EventMessage;
import com.raldemex.message.EventSeq;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverInterface;
import com.raldemex.message.MessageReceiverRemoteDisconnectCallback;
import com.raldemex.message.MessageSenderRemoteInterface;
import com.raldemex.message.Messaging;
import com.raldemex.message.MessagingException;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.util.DebugSleep;
import com.raldemex.util.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** 
 * A single receiver connection to a remote sender, shared by several event suppliers.
 */
public class SharedReceiver implements MessageReceiverInterface, MessageReceiverRemoteDisconnectCallback {
    
    /**
     * Shared counter across all instances so each receiver gets a distinct id for toString and
     * logs; ids start at 1.
     */
    private final static AtomicInteger lastInstanceId=new AtomicInteger(0);
    private final int instanceId=lastInstanceId.addAndGet(1);
    
    public String toString() {
        return "SharedReceiver_"+instanceId;
    }
    private EventDemultiplexer m_demultiplexer = null;
    
    /**
     * Suppliers sharing this connection. When the last one is removed the remote sender is
     * disconnected. Guarded by the lock on this.
     */
    private Set<MessagingEventSupplier> m_suppliers = new HashSet<MessagingEventSupplier>();
    
    private ComponentIDTuple localIds = null;
    
    /* The remote sender of events.
     */
    protected MessageSenderRemoteInterface m_serverSender = null;
    protected boolean m_faultTolerantSender;
    public boolean getFaultTolerantSender() {
        return m_faultTolerantSender;
    }
    
    private boolean connected = false;
    public boolean isConnected() { return connected; }
    
    /**
     * Opens the TCP connection only for the first supplier; later suppliers reuse it and just
     * register their channels. Runs under the lock on this, so two callers never open two
     * connections.
     */
    public void connect(ControlConnection control, MessagingEventSupplier supplier, String[] channels, boolean disconnectSlow)
    throws MessagingException {

        String[] serverChannels = new String[1];
        serverChannels[0] = "";
        
        synchronized(this) {
            if (!connected) {
                Messaging.ConnectSenderStatus status=new Messaging.ConnectSenderStatus();
                MessageSenderRemoteInterface serverSender = Messaging.connectReceiverToSender_TCP(control
                        , this, null, disconnectSlow, false,false,0L,status);

                m_faultTolerantSender = status.faultTolerant;
                // Channel routing is done locally by the demultiplexer, so the sender starts with
                // no channels of its own. The connection is not kept if that fails.
                try {
                    serverSender.removeAllChannels();
                } catch (MessagingException e) {
                    Messaging.disconnectReceiverFromSender(this, serverSender);
                    throw e;
                }
                
                // Must run before the channel registration below, because the demultiplexer is
                // created here and is null until the first connect.
                setSender(serverSender);
                connected = true;
            } 
            // A null or empty channel list subscribes the supplier to the single empty-string
            // channel.
            if (channels == null || channels.length == 0) {
                m_demultiplexer.addChannels(supplier, serverChannels);
            } else {
                m_demultiplexer.addChannels(supplier, channels);
            }
            m_suppliers.add(supplier);
        }
    }
    
    SharedReceiver() {
        long id = ComponentIDTuple.generatePhysicalID();
        localIds = new ComponentIDTuple(id,id);
    }

    /**
     * Demultiplexes the event sequence into multiple Messages, each for a specific channel
     * @param message The message to be demultiplexed
     * @param requestAck 
     * @throws MessagingException
     */
    public void sendMessage(Message message, boolean requestAck) throws MessagingException {
        // Only logs; if connect has not run yet, the sendMessage call below still dereferences the
        // null demultiplexer.
        if (m_demultiplexer == null) {
            logger.error("SharedReceiver.sendMessage() - Internal error: SharedReceive.sendMessage with uninitialized demultiplexer");
        }
        // type 0 is an event sequence
        if (message.getType() == 0 && message.getEventSeq().getNumber()>1) {
            // peek at the channels. If all channels are the same then the sequence can be sent as is.
    
            EventSeq evSeq = message.getEventSeq();
            // Only sequences of two or more events are examined; a single event, or any other
            // message type, is passed through whole.
            EventMessage[] evmsgs = evSeq.getEventMessages();
            String firstChannel = evmsgs[0].getChannel();
            boolean needSplit = false;
            for (int i=1; i<evSeq.getNumber(); ++i) {
                if (!firstChannel.equals(evmsgs[i].getChannel())) {
                    needSplit = true;
                    break;
                }
            }
            // When every event shares one channel the sequence goes out unchanged and keeps its
            // sequence numbers.
            if (!needSplit) {
                // send the message demultiplexed
                m_demultiplexer.sendMessage(message);
            } else {
                // split the sequence into runs of events on the same channel
                long firstSN = message.getFirstSequenceNumber();
                // Splits the sequence into runs of consecutive events on the same channel. For
                // channels A,A,B,A the messages hold 2, 1 and 1 events with first sequence numbers
                // SN, SN+2 and SN+3. Order is kept, and each run's first sequence number moves
                // forward by the size of the run before it.
                int firstIdx = 0;
                int count = 1;
                do {
                    int nextEvent = firstIdx+count;
                    // A run ends either at a channel change or when the next index reaches the
                    // end; the end case flushes the last run.
                    if (nextEvent<evSeq.getNumber() && evmsgs[nextEvent].getChannel().equals(firstChannel)) {
                        count++;
                    }
                    else {
                        Message submsg = new Message(firstSN, new EventSeq(evSeq, firstIdx,count));
                        m_demultiplexer.sendMessage(submsg);
                        firstIdx += count;
                        firstSN += count;
                        count = 1;
                        if (nextEvent < evSeq.getNumber()) {
                            firstChannel =  evmsgs[nextEvent].getChannel();
                        }
                    }
                } while (firstIdx + count <= evSeq.getNumber());
            }
        } else {
            // send the message demultiplexed
            m_demultiplexer.sendMessage(message);
        }
    }

    public void sendMessage(Message message) throws MessagingException {
        sendMessage(message, false);
        
    }

    public ComponentIDTuple getComponentIDs() {
        return localIds;
    }
    
    protected static Logger logger = Logger.getLogger(SharedReceiver.class);

    protected void sendAck(MessagingEventSupplier supplier, long lastSequenceNumber) throws MessagingException {
        if (logger.debugEnabled()) {
            logger.debug("SharedReceiver.sendAck( "+supplier+", "+lastSequenceNumber+" )");
        }
        m_demultiplexer.sendAck(supplier, lastSequenceNumber);
    }
    private void setSender(final MessageSenderRemoteInterface serverSender)
    {
        // save and demultiplex the sender
        m_serverSender = serverSender;
        m_demultiplexer = new EventDemultiplexer(serverSender);
    }
   
    /**
     * Removes the supplier even if the demultiplexer throws. The connection is torn down only when
     * no suppliers remain.
     */
    protected void disconnectEventSupplier(MessagingEventSupplier supplier) throws MessagingException {
        logger.debug("SharedReceiver.disconnectEventSupplier()");
        synchronized(this) {
            try {
                m_demultiplexer.disconnect(supplier);
            } catch (MessagingException ex) {
                logger.debug("SharedReceiver.disconnectEventSupplier() - Caught MessagingException while disconnecting from demultiplexer: " + ex.getMessage());
                // Rethrows only when this system property is set; by default the exception is
                // logged and ignored.
                if (System.getProperty("com.raldemex.AP_DEFECT14754_TEST")!=null) throw ex;
            }
            
            m_suppliers.remove(supplier);
            if (m_suppliers.isEmpty()) {
                // Cleared before the disconnect call, so a later connect opens a new connection
                // even if the disconnect fails.
                connected = false;
                // try to disconnect
                try {
                    DebugSleep.DEBUG_SLEEP("AP_D16107",1000);
                    Messaging.disconnectReceiverFromSender(this, m_serverSender);
                } catch (MessagingException e) {
                    logger.warn("SharedReceiver.disconnectEventSupplier() - Caught MessagingException while calling Messaging.disconnectReceiverFromSender(). Detail: " + e.getMessage());
                }
            }

        }
        logger.debug("SharedReceiver.disconnectEventSupplier() - Done");
    }
    
    @Override
    public void onReceiverRemoteDisconnect(MessageSenderRemoteInterface sender, boolean clean, String message) {
        logger.debug("SharedReceiver.onReceiverRemoteDisconnect - "+this+" - "+message);
        // Callbacks from a previous sender, for example one replaced after reconnecting, are
        // ignored by comparing references.
        if (sender!=m_serverSender) {// this is just a stray death throw message for an older connection
            logger.debug("SharedReceiver.onReceiverRemoteDisconnect() - Ignoring disconnect for a previous connection ("+sender+"!="+m_serverSender+")");
            return;
        }
        MessagingEventSupplier supplier = null;
        // Takes one supplier per pass under the lock and notifies it outside the lock, repeating
        // until the set is empty. Suppliers added meanwhile are also drained.
        do {
            // we can't call remoteDisconnect while holding the lock on the shared receiver, because it can lead to a deadlock
            // so we should do a multiple lock/unlock, until the whole m_suppliers set is empty
            synchronized(this) {
                connected = false;
                if (m_suppliers.size() >  0) {
                    Iterator<MessagingEventSupplier>iter = m_suppliers.iterator();
                    supplier = iter.next();
                    logger.debug("SharedReceiver.onReceiverRemoteDisconnect() - disconnecting receiver id " + supplier.getComponentIDs());
                    try {
                        m_demultiplexer.removeAllChannels(supplier);
                    } catch (MessagingException ex) {
                        logger.debug("SharedReceiver.onReceiverRemoteDisconnect() - Caught MessagingException while disconnecting from demultiplexer: " + ex.getMessage());
                    }
                    // Removed through the iterator so the same supplier is never notified twice.
                    iter.remove();
                } else {
                    supplier = null;
                }
            }
            //something remote has gone wrong, so give up on a clean disconnect
            //doesn't matter if the sender disconnects again, it will just get ignored
            if (supplier!=null) {
                try {
                    supplier.remoteDisconnect(message);
                } catch (EngineException ex) {
                    logger.warn("SharedReceiver.onReceiverRemoteDisconnect() - CaughtEngineException while disconnecting receiver: " + ex.getMessage() );
                }
            }
        } while (supplier!=null);
        
        logger.debug("SharedReceiver.onReceiverRemoteDisconnect() - Done");
    }

}
