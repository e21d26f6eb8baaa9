package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.InterruptedEngineException;
import com.raldemex.engine.ConnectMode;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.EngineInfo;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.EngineStatus;
import com.raldemex.engine.MonitorScript;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventMessage;
import com.raldemex.message.EventMultiplexer;
import com.raldemex.message.EventSeq;
import com.raldemex.message.InjectFragment;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverAdapter;
import com.raldemex.message.MessageReceiverRemoteInterface;
import com.raldemex.message.MessageSenderInterface;
import com.raldemex.message.MessageSenderRemoteDisconnectCallback;
import com.raldemex.message.Messaging;
import com.raldemex.message.MessagingException;
import com.raldemex.message.TimeoutException;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.internal.GenericComponentManagementClient;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.RPCException;
import com.raldemex.util.CompoundException;
import com.raldemex.util.DebugSleep;
import com.raldemex.util.Logger;
import com.raldemex.util.MessageErrorStore;
import com.raldemex.util.WakeupHeap;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;

/**
 * Client for a correlator over TCP. Management calls such as inject and delete wait for the
 * engine's acknowledgement of their own sequence number. The batched sendEvents path does not
 * wait. Two locks guard the sending side. m_senderMutex serialises whole operations, including the
 * flushEvents wait. m_sequenceMutex covers numbering, the pending-message store and the send
 * itself, so messages reach the wire in sequence-number order.
 */
public class CorrelatorManagement_TCP implements EngineManagement, MessageSenderInterface,MessageSenderRemoteDisconnectCallback
{
	private static final AtomicInteger lastInstanceId = new AtomicInteger(0);
		
	/**
	 * Used only in toString, to tell apart instances that share the same host and port.
	 */
	private final int instanceId = lastInstanceId.addAndGet(1);
	
	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = EngineManagementFactory.DEFAULT_PORT;
	public static final String DEFAULT_PROCESS_NAME = "Java Client"; 
	public static final String[] DEFAULT_ARGS = {};
	public static final int FRAG_SIZE = 16384;
	public static final String UTF8CHARSET = "UTF-8";
	private static final Logger logger = Logger.getLogger(CorrelatorManagement_TCP.class);
    private String m_version = null;
	private String m_host = null;
	private Integer m_port = null;
    private String m_processName = null;
    //pins the processname of the first CorrelatorManagement_TCP created in this client
    private static String m_staticProcessName=null;
    private static String getProcessName() {
        return m_staticProcessName == null ? "DefaultJavaClientProcessName" : m_staticProcessName;
    }
    private volatile GenericComponentManagementClient m_genericComponentManagement = null;
    private volatile boolean isSender;
    private volatile boolean isReceiver;
    private volatile boolean isCorrelator;
    private WakeupHeap m_wakeupHeap;
	private final Sender m_sender;
	private final SharedReceiver sharedReceiver = new SharedReceiver();
	private final MessageErrorStore m_errorStore = new MessageErrorStore();
	private boolean m_receiveOnly;
	private boolean m_monitorOnly;
  /**
   * This is the next sequence number to hand out, and it starts at 1. An event batch uses one
   * number per event, and any other message uses one. connect() resets it to 1 along with the
   * pending store and the wakeup heap.
   */
  private long m_nextSequenceNumber;
  private final Object m_senderMutex = new Object();
  private final Object m_sequenceMutex = new Object();
  /**
   * This is true while an operation holds the sender slot through senderWaitForOperation. Waiters
   * block on m_senderMutex until senderFinishOperation clears it.
   */
  private boolean m_senderActive;
  private volatile ControlConnection m_controlConn = null;
	/* A store of messages we've not yet ACKd. */
	private final SimpleMessageStore m_pendingMessages = new SimpleMessageStore();
	private final int availableProcessors = Runtime.getRuntime().availableProcessors();
	
	/**
	 * This caches the physical ID last seen from the remote end. Any other value from a later ping
	 * means the remote component has changed, and the ping methods then disconnect.
	 */
	long currentRemotePhysicalId = 0;
	
	/**
	 * Only idle() starts this thread, and only for a receive-only connection whose shared receiver
	 * is not yet connected. It calls isConnected() every 5 seconds so a lost control connection is
	 * noticed and leads to a disconnect.
	 */
	class KeepAliveThread implements Runnable
	{
		/**
		 * The thread starts from the constructor, so the run loop can begin before the creator
		 * stores this object in keepAliveThread. It is a daemon thread, so it does not keep the
		 * JVM alive.
		 */
		public KeepAliveThread()
		{
			thread.setDaemon(true);
			thread.start();
		}
		public void run()
		{
			// The monitor is held so that wait(5000) is legal. stop() uses interrupt rather than
			// notify to cut the wait short.
			synchronized(this)
			{
				while(keepRunning)
				{
					try
					{
						isConnected();
						wait(5000);
					}
					catch (InterruptedException ie)
					{ }
					catch (InterruptedEngineException ie)
					{ }
				}
			}
		}
		/**
		 * This blocks until the thread exits. disconnect() calls it while holding this object's
		 * lock, and the keep-alive thread can itself call disconnect() from isConnected(). That is
		 * why it waits on the thread rather than on a lock.
		 */
		public void stop() throws InterruptedException
		{
			keepRunning = false;
			thread.interrupt();
			thread.join();
		}
		private volatile boolean keepRunning = true;
		private Thread thread = new Thread(this, "CorrelatorManagement.keepAliveThread");
	}
	KeepAliveThread keepAliveThread;

	private MessageBatcher m_batcher = null;
	private BatcherSenderAdapter m_batcherAdapter = null;
	/**
	 * The batcher delivers through this adapter so its output goes straight to the Sender. That
	 * skips sendEvents and its locking.
	 */
	private static class BatcherSenderAdapter extends MessageReceiverAdapter
	{
		private final CorrelatorManagement_TCP parent;
		public BatcherSenderAdapter(CorrelatorManagement_TCP parent) { this.parent = parent; }
	  public void sendMessage(Message message) throws MessagingException { this.sendMessage(message, false); }
		public void sendMessage(Message message, boolean requestAck) throws MessagingException
		{ 
			parent.m_sender.sendMessage(message,requestAck);
		}
		public String toString() { return "BatcherSenderAdapter:"+parent; }
	}

	/**
	 * This is static, so the messaging layer is set up only by the first instance in the JVM.
	 * Later instances ignore any LogicalID argument.
	 */
	private static volatile boolean initialisedMessaging = false;

	public CorrelatorManagement_TCP() throws EngineException, TimeoutException, RuntimeException, MessagingException, RPCException
	{
		this(DEFAULT_HOST, DEFAULT_PORT, DEFAULT_PROCESS_NAME);
	}

	public CorrelatorManagement_TCP(String host, Integer port, String processName) throws EngineException, TimeoutException,RuntimeException, MessagingException, RPCException
	{
		this(host, port.intValue(), processName);
	}

	public CorrelatorManagement_TCP(String host, Integer port, String processName, String[] args) throws EngineException, TimeoutException,RuntimeException, MessagingException, RPCException
	{
		this(host, port.intValue(), processName, args);
	}

	public CorrelatorManagement_TCP(String host, int port, String processName) throws EngineException, TimeoutException,RuntimeException, MessagingException, RPCException
	{
		this(host, port, processName, null);
	}

    private final HTTPClientConnector connector;
	
	public CorrelatorManagement_TCP(String host, int port, String processName, String[] args) throws EngineException, TimeoutException,RuntimeException, MessagingException, RPCException
	{
		this(host, port, processName, args, false, false);
	}
	
	public CorrelatorManagement_TCP(String host, Integer port, String processName, String[] args, boolean receiveOnly, boolean monitorOnly) throws EngineException, TimeoutException, RuntimeException, MessagingException, RPCException
	{
		this(host, port.intValue(), processName, args, receiveOnly, monitorOnly);
	}
	
	/**
	 * An empty or null host means localhost, and null args means no arguments. The constructor
	 * connects straight away, so it throws if no supported interface answers.
	 */
	public CorrelatorManagement_TCP(String host, int port, String processName, String[] args, boolean receiveOnly, boolean monitorOnly) throws EngineException, RuntimeException, TimeoutException, MessagingException, RPCException
	{
		if (host == null || "".equals(host))
		{
			host = DEFAULT_HOST;
		}

		if (args == null)
		{
			args = DEFAULT_ARGS;
		}
		
		m_processName = processName;
		if (m_staticProcessName == null) m_staticProcessName = processName;
		m_sender = new Sender();
        connector = new HTTPClientConnector(host, port);

		if (!initialisedMessaging)
		{
			// Initialise the java messaging layer
			List<String> argsv = new ArrayList<String>(args.length);
			long logicalId = 0;
			// An argument such as "LogicalID=42" is removed from the list and parsed to 42. A
			// value that is not a number makes Long.parseLong throw NumberFormatException out of
			// the constructor. All other arguments are kept in order.
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].startsWith("LogicalID="))
					logicalId = Long.parseLong(args[i].substring("LogicalID=".length()));
				else
					argsv.add(args[i]);
			}
			args = new String[argsv.size()];
			argsv.toArray(args);
			long clientId = ComponentIDTuple.generatePhysicalID();
			logger.info("CorrelatorManagement_TCP.<init>() - Initialising messaging library - my ID is "+clientId
				+ (logicalId == 0 ? "" : "And user supplied logical ID="+logicalId));
			logger.debug("About to initialise TCP message transfer");
			Messaging.initMessageTransfer();
			initialisedMessaging = true;
		}

		// Monitor-only implies receive-only. Every send, inject and delete path checks
		// m_receiveOnly and so rejects both modes.
		m_receiveOnly = receiveOnly || monitorOnly;
		m_monitorOnly = monitorOnly;
		m_host = host;
		m_port = new Integer(port);
		m_nextSequenceNumber = 1;

		// The control connection opens once the arguments are read. connect() reuses it because
		// it is no longer null, and if connect() fails no object holds it, so it is released.
		m_controlConn = ControlConnection.getConnection(host, port, this.toString(), getProcessName(), true);
		logger.debug("Created m_controlConn : "+m_controlConn);

		// go ahead and connect anyway
		try
		{
			connect();
		}
		catch (EngineException | RuntimeException e)
		{
			m_controlConn.decrRefCount("CorrelatorManagement_TCP");
			throw e;
		}
	}
	
	/**
	 * This marks every interface as unavailable, so the next maybeConnect() performs a full
	 * connect().
	 */
	private void dropInterfaces()
	{
		isCorrelator = false;
		isReceiver = false;
		isSender = false;
		m_sender.disconnect();
	}

	/**********************************************************************
		 Injection and management of MonitorScripts
	**********************************************************************/

	/** This method injects a MonitorScript into the connected engine.
        * @exception EngineException has one message and an any list of string warnings accessible using getOtherMessages()
        * @throws InterruptedEngineException If the thread was interrupted while waiting for 
        * confirmation 
	*/
	public String[] injectMonitorScript(MonitorScript script) throws EngineException{
		return injectMonitorScript(script, null);
	}
	
	/** This method injects a MonitorScript into the connected engine.
        * @exception EngineException has one message and an any list of string warnings accessible using getOtherMessages()
        * @throws InterruptedEngineException If the thread was interrupted while waiting for 
        * confirmation 
	*/
	public String[] injectMonitorScript(MonitorScript script, String filename) throws EngineException
	{
		if(m_receiveOnly)
		{
			String err = "Cannot inject MonitorScript over a receive-only Engine connection";
			logger.error("CorrelatorManagement_TCP.injectMonitorScript() - " + err);
			throw new EngineException(err);
		}
		maybeConnect();
		synchronized (m_senderMutex)
		{
			try
			{
				flushEvents();
			} catch (InterruptedException e) {
				String err = "CorrelatorManagement_TCP.injectMonitorScript() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
				logger.debug(err);
				throw new InterruptedEngineException(err, e);
			}
			long lastSequenceNum;
			try
			{
				// The script is sent as a single fragment of its UTF-8 bytes. The fragment's own
				// sequence number matches the message's.
				byte[] monitorScriptBytes = script.getText().getBytes(UTF8CHARSET);
				synchronized (m_sequenceMutex)
				{
					// Create and send a message for this MonitorScript
					Message msg = new Message(m_nextSequenceNumber, 1, new InjectFragment(m_nextSequenceNumber, 1, true, monitorScriptBytes, 0, monitorScriptBytes.length));
					// set name/filename
					msg.getInjectFragment().setFilename(filename);
					
					// Add it to the list of messages which haven't been ACK'd
					addPendingMessage(msg);
					
					m_sender.sendMessage(msg);
					lastSequenceNum = m_nextSequenceNumber++;
				}
				// This blocks until the engine acknowledges this sequence number. Errors are read
				// only afterwards, because they arrive through sendError before the ack.
				waitForAck(lastSequenceNum);
			}
			catch (UnsupportedEncodingException uee)
			{
				String err = "Failed to inject monitor script "+uee.getMessage();
				logger.error("CorrelatorManagement_TCP.injectMonitorScript() - "+err,uee);
				throw new EngineException(err);
			}
			catch (InterruptedMessagingException e) 
			{
				String err = "Failed to inject monitor script " + e.getMessage();
				logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - "+err, e);
				throw new InterruptedEngineException(err, e);
			}
			catch (MessagingException e)
			{
				String err = "Failed to inject monitor script "+e.getMessage();
				logger.error("CorrelatorManagement_TCP.injectMonitorScript() - "+err, e);
				throw new EngineException(err);
			}
			catch (InterruptedException ie)
			{
				String msg = "Caught an interrupted exception from wakeup heap";
				logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - "+msg);
				throw new InterruptedEngineException(msg, ie);
			}
			
			StringBuffer msg = new StringBuffer();
			int totalErrors = 0;
			ArrayList<String> warnings = new ArrayList<String>();
			final int numErrors = m_errorStore.numErrors(lastSequenceNum);
			for (int i=0;i<numErrors; i++)
			{
					MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum, i);
                    if (e.getErrorLevel() >= 3) {
                        if (totalErrors>0) {
                            msg.append("\n");
                        }
                        ++totalErrors;
                        msg.append(e.getMessage());
                    } else if (e.getErrorLevel()==2) {
                        warnings.add(e.getMessage());
                    }
			}
			m_errorStore.clearErrors(lastSequenceNum);
			if (totalErrors>0) {
				throw new EngineException(msg.toString(),warnings.toArray(new String[0]));
			}
			logger.debug("CorrelatorManagement_TCP.injectMonitorScript() COMPLETED SUCCESSFULLY");
			return warnings.toArray(new String[0]);
		}
	}
	
	/** This method deletes an event or event type from the connected engine
        * @exception EngineException has one message and an any list of string warnings accessible using getOtherMessages()
        * @throws InterruptedEngineException If the thread was interrupted while waiting for 
        * confirmation 
	*/
	public void deleteName(String name) throws EngineException
	{
		if(m_receiveOnly)
		{
			String err = "Cannot delete names over a receive-only Engine connection";
			logger.error("CorrelatorManagement_TCP.deleteName() - " + err);
			throw new EngineException(err);
		}
		maybeConnect();
		synchronized (m_senderMutex)
		{
			try
			{
				flushEvents();
			} catch (InterruptedException e) {
				String err = "CorrelatorManagement_TCP.deleteName() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
				logger.debug(err);
				throw new InterruptedEngineException(err, e);
			}
			long lastSequenceNumber;
			try
			{
				synchronized (m_sequenceMutex)
				{
					// Create and send a message for this delete Name request
					Message msg = new Message(m_nextSequenceNumber, 3, name);		
					// Add it to the list of messages which haven't been ACK'd
					addPendingMessage(msg);
					
					m_sender.sendMessage(msg);
					lastSequenceNumber = (m_nextSequenceNumber++);
				}
				waitForAck(lastSequenceNumber);
			}
			catch (InterruptedMessagingException e) 
			{
				String err = "Failed to delete " + e.getMessage();
				logger.debug("CorrelatorManagement_TCP.deleteName() - "+err, e);
				throw new InterruptedEngineException(err, e);
			}
			catch (MessagingException e)
			{
				String err = "Failed to delete object "+e.getMessage();
				logger.error("CorrelatorManagement_TCP.deleteName() - "+err);
				throw new EngineException(err);
			}
			catch (InterruptedException ie)
			{
				String msg = "Caught an interrupted exception from wakeup heap";
				logger.debug("CorrelatorManagement_TCP.deleteName() - "+msg);
				throw new InterruptedEngineException(msg, ie);
			}


			// reply here is basically whether we succeeded or not
			final int numErrors = m_errorStore.numErrors(lastSequenceNumber);
			// This counts entries of every level, so a warning alone also makes the call throw,
			// possibly with an empty message.
			if (numErrors>0)
			{
				StringBuffer msg = new StringBuffer();
				for (int i=0;i<numErrors; i++)
				{
						MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNumber, i);
						 if (e.getErrorLevel() >= 3) {
							 if (i>0) {
								 msg.append("\n");
							 }
							 msg.append(e.getMessage());
						 }
				}
				m_errorStore.clearErrors(lastSequenceNumber);
				throw new EngineException(msg.toString());
			}
		}
	}
	
	/** This method causes the connected engine to attempt to delete an event or event type
        * @exception EngineException has one message and an any list of string warnings accessible using getOtherMessages()
        * @throws InterruptedEngineException If the thread was interrupted while waiting for 
        * confirmation 
	*/
	public void forceDeleteName(String name) throws EngineException
	{
		logger.debug("CorrelatorManagement:forceDeleteName() + "+name);
		if(m_receiveOnly)
		{
			String err = "Cannot delete names over a receive-only Engine connection";
			logger.error("CorrelatorManagement_TCP.forceDeleteName() - " + err);
			throw new EngineException(err);
		}
		if (!isReceiver)
		{
			String err = "No MessageReceiver interface to send forceDeleteName request to";
			logger.error("CorrelatorManagement_TCP.forceDeleteName() - " + err);
			throw new EngineException(err);
		}
		maybeConnect();
    long lastSequenceNumber;
		synchronized (m_senderMutex)
		{
			try
			{
				flushEvents();
			} catch (InterruptedException e) {
				String err = "CorrelatorManagement_TCP.forceDeleteName() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
				logger.debug(err);
				throw new InterruptedEngineException(err, e);
			}
            try
            {
                synchronized (m_sequenceMutex)
                {
                    // Create and send a message for this delete Name request
                    Message msg = new Message(m_nextSequenceNumber, 4, name);	

                    // Add it to the list of messages which haven't been ACK'd
                    addPendingMessage(msg);
                    m_sender.sendMessage(msg);
                    lastSequenceNumber = m_nextSequenceNumber++;
                } 
                waitForAck(lastSequenceNumber);
            }
            catch (MessagingException e)
            {
                String err = "Failed to force deletion object. "+e.getMessage();
                logger.error("CorrelatorManagement_TCP.forceDeleteName() - "+err);
                throw new EngineException(err);
            }
            catch (InterruptedException ie)
            {
                String msg = "Caught an interrupted exception from wakeup heap";
                logger.warn("CorrelatorManagement_TCP.forceDeleteName() - "+msg);
                throw new InterruptedEngineException(msg, ie);
            }
		}

        // Errors are checked after m_senderMutex is released. Another sender could clear or add
        // entries only for its own sequence numbers, so these stay separate.
        final int numErrors = m_errorStore.numErrors(lastSequenceNumber);
        if (numErrors>0)
        {
            StringBuffer msg = new StringBuffer();
            for (int i=0;i<numErrors; i++)
            {
                MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNumber, i);
                if (e.getErrorLevel() >= 3) {
                    if (i>0) {
                        msg.append("\n");
                    }
                    msg.append(e.getMessage());
                }
            }
            m_errorStore.clearErrors(lastSequenceNumber);
            throw new EngineException(msg.toString());
        }
	}

	/**
	 * This goes over the HTTP management connector, not the message stream. It is therefore not
	 * ordered with respect to pending events and does not flush them. The response body is closed
	 * and otherwise ignored.
	 */
	public void killName(String name) throws EngineException
	{
		if (m_receiveOnly) {
			String err = "Cannot delete names over a receive-only Engine connection";
			logger.error("CorrelatorManagement_TCP.killName() - " + err);
			throw new EngineException(err);
		}
		maybeConnect();

		if (!isCorrelator) {
			String err = "No CorrelatorManagement interface to send killName request to";
			logger.error("CorrelatorManagement_TCP.killName() - " + err);
			throw new EngineException(err);
		}

		try {
			byte[] requestContent = StaxWriterHelper.writeProperty("raldemex-request","name",name);
			connector.requestResponse("/correlator/killMonitor", HTTPClientConnector.Method.PUT, requestContent, HTTPClientConnector.TIMEOUT_DEFAULT).close();
		} catch (TransportException e) {
			logger.error("CorrelatorManagement_TCP.killName() - " + e.getMessage());
			throw new EngineException(e.getMessage());
		} catch (XMLStreamException e) {
			logger.error("CorrelatorManagement_TCP.killName() - " + e.getMessage());
			throw new EngineException(e.getMessage());
		}
	}
	
	/** This method deletes all names from the connected engine
        * @exception EngineException has one message and an any list of string warnings accessible using getOtherMessages()
        * @throws InterruptedEngineException If the thread was interrupted while waiting for 
        * confirmation 
	*/
	public void deleteAll() throws EngineException 
	{
		if(m_receiveOnly)
		{
			String err = "Cannot delete all names over a receive-only Engine connection";
			logger.error("CorrelatorManagement_TCP.deleteAll() - " + err);
			throw new EngineException(err);
		}
		maybeConnect();
		long lastSequenceNumber;
		synchronized (m_senderMutex)
		{
			try
			{
				flushEvents();
			} catch (InterruptedException e) {
				String err = "CorrelatorManagement_TCP.deleteAll() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
				logger.debug(err);
				throw new InterruptedEngineException(err, e);
			}
			try
			{
				synchronized (m_sequenceMutex)
				{
					// Create and send a message for this delete all request
					Message msg = new Message(m_nextSequenceNumber, 5);		
					// Add it to the list of messages which haven't been ACK'd
					addPendingMessage(msg);
					
					m_sender.sendMessage(msg);
					lastSequenceNumber = (m_nextSequenceNumber++);
				}
				waitForAck(lastSequenceNumber);
			}
			catch (MessagingException e)
			{
				String err = "Failed to delete all objects. "+e.getMessage();
				logger.error("CorrelatorManagement_TCP.deleteAll() - "+err);
				throw new EngineException(err);
			}
			catch (InterruptedException ie)
			{
				String msg = "Caught an interrupted exception from wakeup heap";
				logger.debug("CorrelatorManagement_TCP.deleteAll() - "+msg);
				throw new InterruptedEngineException(msg, ie);
			}
		}

		// reply here is basically whether we succeeded or not
		final int numErrors = m_errorStore.numErrors(lastSequenceNumber);
		if (numErrors>0)
		{
			StringBuffer msg = new StringBuffer();
			for (int i=0;i<numErrors; i++)
			{
					MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNumber, i);
					 if (e.getErrorLevel() >= 3) {
						 if (i>0) {
							 msg.append("\n");
						 }
						 msg.append(e.getMessage());
					 }
			}
			m_errorStore.clearErrors(lastSequenceNumber);
			throw new EngineException(msg.toString());
		}
	}
	
	/** This method injects a jar file containing Java Monitors into the connected engine.
        * @exception EngineException has one message and an any list of string warnings accessible using getOtherMessages()
        * @throws InterruptedEngineException If the thread was interrupted while waiting for 
        * confirmation 
	*/
	public String[] injectJava(byte[] jarbytes) throws EngineException
	{
		if(m_receiveOnly)
		{
			String err = "Cannot inject JMON over a receive-only Engine connection";
			logger.error("CorrelatorManagement_TCP.injectJava() - " + err);
			throw new EngineException(err);
		}
		maybeConnect();

		synchronized (m_senderMutex) 
		{
			try
			{
				flushEvents();
			} catch (InterruptedException e) {
				String err = "CorrelatorManagement_TCP.injectJava() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
				logger.debug(err);
				throw new InterruptedEngineException(err, e);
			}

			long lastSequenceNum;
			try
			{
				synchronized (m_sequenceMutex)
				{
					// Create and send a message for this java
					Message msg = new Message(m_nextSequenceNumber, 2, new InjectFragment(m_nextSequenceNumber, 1, true, jarbytes, 0, jarbytes.length));
					// Add it to the list of messages which haven't been ACK'd
					addPendingMessage(msg);
					
					m_sender.sendMessage(msg);
					lastSequenceNum = (m_nextSequenceNumber++);
				}
				waitForAck(lastSequenceNum);
			}
			catch (InterruptedMessagingException e) 
			{
				String err = "Failed to inject java " + e.getMessage();
				logger.debug("CorrelatorManagement_TCP.injectJava() - "+err, e);
				throw new InterruptedEngineException(err, e);
			}
			
			catch (MessagingException e)
			{
				String err = "Failed to inject JMON "+e.getMessage();
				logger.error("CorrelatorManagement_TCP.injectJava() - "+err);
				throw new EngineException(err);
			}
			catch (InterruptedException ie)
			{
				String msg = "Caught an interrupted exception from wakeup heap";
				logger.debug("CorrelatorManagement_TCP.injectJava() - "+msg);
				throw new InterruptedEngineException(msg, ie);
			}
			
			StringBuffer msg = new StringBuffer();
			int totalErrors = 0;
			ArrayList<String> warnings = new ArrayList<String>();
			final int numErrors = m_errorStore.numErrors(lastSequenceNum);
			for (int i=0;i<numErrors; i++)
			{
					MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum, i);
                    if (e.getErrorLevel() >= 3) {
                        if (totalErrors>0) {
                            msg.append("\n");
                        }
                        ++totalErrors;
                        msg.append(e.getMessage());
                    } else if (e.getErrorLevel()==2) {
                        warnings.add(e.getMessage());
                    }
			}
			m_errorStore.clearErrors(lastSequenceNum);
			if (totalErrors>0) {
				throw new EngineException(msg.toString(),warnings.toArray(new String[0]));
			}
			return warnings.toArray(new String[0]);
		}
	}

	/** This method injects a jar or archive file containing CDP into the connected engine.
    * @exception EngineException has one message and an any list of string warnings accessible using getOtherMessages()
    * @throws InterruptedEngineException If the thread was interrupted while waiting for 
    * confirmation 
	*/
	public String[] injectCDP(byte[] cdpbytes) throws EngineException 
	{
		return injectCDP(cdpbytes, null);
	}
	/** This method injects a jar or archive file containing CDP into the connected engine.
        * @exception EngineException has one message and an any list of string warnings accessible using getOtherMessages()
        * @throws InterruptedEngineException If the thread was interrupted while waiting for 
        * confirmation 
	*/
	public String[] injectCDP(byte[] cdpbytes, String filename) throws EngineException 
	{
		if(m_receiveOnly)
		{
			String err = "Cannot inject CDP over a receive-only Engine connection";
			logger.error("CorrelatorManagement_TCP.injectCDP() - " + err);
			throw new EngineException(err);
		}
		maybeConnect();
		synchronized (m_senderMutex) 
		{
			try
			{
				flushEvents();
			} catch (InterruptedException e) {
				String err = "CorrelatorManagement_TCP.injectCDP() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
				logger.debug(err);
				throw new InterruptedEngineException(err, e);
			}

			long lastSequenceNum;
			try
			{
				synchronized (m_sequenceMutex)
				{
					// Create and send a message for this CDP
					Message msg = new Message(m_nextSequenceNumber, 6, new InjectFragment(m_nextSequenceNumber, 1, true, cdpbytes, 0, cdpbytes.length));
					// set name/filename
					msg.getInjectFragment().setFilename(filename);
					
					// Add it to the list of messages which haven't been ACK'd
					addPendingMessage(msg);
					
					m_sender.sendMessage(msg);
					lastSequenceNum = (m_nextSequenceNumber++);
				}
				waitForAck(lastSequenceNum);
			}
			catch (InterruptedMessagingException e) 
			{
				String err = "Failed to inject CDP " + e.getMessage();
				logger.debug("CorrelatorManagement_TCP.injectCDP() - "+err, e);
				throw new InterruptedEngineException(err, e);
			}
			
			catch (MessagingException e)
			{
				String err = "Failed to inject CDP "+e.getMessage();
				logger.error("CorrelatorManagement_TCP.injectCDP() - "+err);
				throw new EngineException(err);
			}
			catch (InterruptedException ie)
			{
				String msg = "Caught an interrupted exception from wakeup heap";
				logger.debug("CorrelatorManagement_TCP.injectCDP() - "+msg);
				throw new InterruptedEngineException(msg, ie);
			}
			
			StringBuffer msg = new StringBuffer();
			int totalErrors = 0;
			ArrayList<String> warnings = new ArrayList<String>();
			final int numErrors = m_errorStore.numErrors(lastSequenceNum);
			for (int i=0;i<numErrors; i++)
			{
					MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum, i);
                    if (e.getErrorLevel() >= 3) {
                        if (totalErrors>0) {
                            msg.append("\n");
                        }
                        ++totalErrors;
                        msg.append(e.getMessage());
                    } else if (e.getErrorLevel()==2) {
                        warnings.add(e.getMessage());
                    }
			}
			m_errorStore.clearErrors(lastSequenceNum);
			if (totalErrors>0) {
				throw new EngineException(msg.toString(),warnings.toArray(new String[0]));
			}
			return warnings.toArray(new String[0]);
		}
	}

	/** This method returns the runtime status of the connected engine.
	*/
	public EngineStatus getStatus() throws EngineException 
	{
		maybeConnect();
        try {
        	if (isCorrelator) {
        		RaldemexResponse response = connector.requestResponse("/correlator/status");
        		try {
        			StaxMap map = StaxReaderHelper.parseMap(response.getReader());
        			return new CorrelatorStatusImplementation(map);
        		} finally {
        			response.close();
        		}
        	}
        } catch (Exception e) {
			String msg = "CorrelatorManagement_TCP.getStatus() - error while making remote call.";
			logger.warn(msg);
			logger.debug("Detail: "+e.getMessage());
			throw new EngineException(msg,e);
        }

		throw new EngineException("Attempt to read engine status from a non-correlator");
	}

	public EngineInfo inspectEngine() throws EngineException {
		maybeConnect();
		try {
			if (isCorrelator) {
				RaldemexResponse response = connector.requestResponse("/correlator/info");
				try {
					StaxMap map = StaxReaderHelper.parseMap(response.getReader());
					return new CorrelatorInfoImplementation(map);
				} finally {
					response.close();
				}
			}
		} catch (Exception e) {
			String msg = "CorrelatorManagement_TCP.inspectEngine() - error while making remote call.";
			logger.warn(msg);
			logger.debug("Detail: "+e.getMessage());
			throw new EngineException(msg,e);
		}
		
		throw new EngineException("Attempt to read engine info from a non-correlator");
	}
	
	/**
	 * When no interface is marked available, this returns false without any network call. A ping
	 * failure or a changed physical ID disconnects and yields false. A control-connection failure
	 * also disconnects, but still returns true for this call. An interrupt is the only exception
	 * that escapes.
	 */
	public boolean isConnected() throws InterruptedEngineException 
	{
		if (!isCorrelator && !isReceiver && !isSender)
			return false;
		
		try {
			try 
			{
                if(null != m_genericComponentManagement){
                    m_genericComponentManagement.ping();// ping the remote client 
                }
			} 
			catch (GenericComponentManagementException e) 
			{ 
				// unable to ping the component implies it is disconnected 
				throw new EngineException("CorrelatorManagement_TCP.isConnected(): Unable to ping component: "+e.getMessage(), e);
			}
			
			try
			{
				long newPhysId = m_controlConn.ping();// ping the remote client 
				// A different physical ID means a different remote process now answers on this
				// port. State tied to the old one, such as sequence numbers and acks, is discarded
				// by disconnecting.
				if (currentRemotePhysicalId != newPhysId) {
					currentRemotePhysicalId = newPhysId;
					logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
					disconnect(); 
					throw new EngineException("CorrelatorManagement_TCP.ping(): Physical ID of remote component has changed. Disconnected");
				}
			}
			catch (EngineException ee) 
			{ 
				// unable to ping the component implies it is disconnected 
				throw ee;
			}
			catch (InterruptedMessagingException ime) 
			{
				throw new InterruptedEngineException(ime);
			}
			catch (Exception e)
			{
				logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection: ", e);
				
				synchronized(this)
				{
					logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, so will completely disconnect");
					disconnect();
				}
			}
			
			return true;
		}
		catch (InterruptedEngineException iee) {
			throw iee;
		}
		catch (EngineException ee)
		{
			return false;
		}
	}
	
	/**
	 * Unlike isConnected, this also tries to reconnect once when the control connection fails. It
	 * does so only if an interface had been available before the failure. If getConnection fails
	 * during the reconnect, it returns quietly and leaves the client disconnected.
	 */
	public void ping() throws EngineException
	{
		maybeConnect();
		try 
		{
			if (null != m_genericComponentManagement) {
				m_genericComponentManagement.ping();// ping the remote client 
			}
		} 
		catch (GenericComponentManagementException e) 
		{ 
			// unable to ping the component implies it is disconnected 
			throw new EngineException("CorrelatorManagement_TCP.ping(): Unable to ping component: "+e.getMessage(), e);
		}
		
		try
		{
			long newPhysId = m_controlConn.ping();// ping the remote client 
			if (currentRemotePhysicalId != newPhysId) {
				currentRemotePhysicalId = newPhysId;
				logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
				disconnect(); 
				throw new EngineException("CorrelatorManagement_TCP.ping(): Physical ID of remote component has changed. Disconnected");
			}
		}
		catch (EngineException ee) 
		{ 
			// unable to ping the component implies it is disconnected 
			throw ee;
		}
		catch (InterruptedMessagingException ime) 
		{
			throw new InterruptedEngineException(ime);
		}
		catch (Exception e)
		{
			logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection: ", e);
			
			//try to reconnect
			synchronized(this)
			{
				logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, so will completely disconnect");
				
				boolean wasConnected = isSender || isReceiver || isCorrelator;
				disconnect();
				//try to reconnect, if required
				if (wasConnected) {
					logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, and we were connected previously, so will now reconnect");
					try {
						// m_processName is used here, while the constructor and connect() use the
						// shared getProcessName().
						m_controlConn = ControlConnection.getConnection(m_host, m_port.intValue(), this.toString(), m_processName, true);
					} catch (Exception e1) {
						return;
					}
					// Set the interfaces alive again
					connect();
				}
				try
				{
					// After a reconnect the new physical ID is simply adopted, because connect()
					// has already reset all sequence state.
					long newPhysId = m_controlConn.ping();// ping the remote client 
					if (currentRemotePhysicalId != newPhysId) {
						currentRemotePhysicalId = newPhysId;
						logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
					}
				} catch (Exception ex) {
					disconnect();
					throw new EngineException("CorrelatorManagement_TCP.ping(): Could not ping via control connection after reconnect. Disconnected");
				}
			}
		}
	}

	public void correlatorPing() throws EngineException {
		try {
			connector.requestResponse("/correlator/ping").close();
		} catch (TransportException e) {
			throw new EngineException("Ping failed: " + e.getMessage(), e);
		}
	}
	/**********************************************************************
			 MessageSender/Receiver Interface Implementations
	**********************************************************************/

	/** Connect an EventConsumer (supply of messages to react to...) to an Engine from which you
        * want messages. When you call this method any messages subscribed by the optional "channels"
        * argument on the remote Engine will begin flowing to the EventConsumer you specify. When you
        * no longer want that flow, call disconnect() on the returned EventSupplier.
        * @exception EngineException If any problem occurs.
        * @exception InterruptedEngineException If the thread was interrupted. *
	*/
	public EventSupplier connectEventConsumer(EventConsumer consumer, String[] channels) throws EngineException
	{
		return connectEventConsumer(consumer, channels, false);
	}
	
	/** Connect an EventConsumer (supply of messages to react to...) to an Engine from which you
        * want messages. When you call this method any messages subscribed by the optional "channels"
        * argument on the remote Engine will begin flowing to the EventConsumer you specify. When you
        * no longer want that flow, call disconnect() on the returned EventSupplier.
        * @exception EngineException If any problem occurs.
        * @exception InterruptedEngineException If the thread was interrupted. *
	*/
	public EventSupplier connectEventConsumer(EventConsumer consumer, String[] channels, boolean disconnectSlow) throws EngineException
	{
		if(m_monitorOnly)
		{
			String err = "Cannot connect receiver over a monitor-only Engine connection";
			logger.error("CorrelatorManagementImplementation.connectEventConsumer() - " + err);
			throw new EngineException(err);
		}
		if (!isSender)
		{
			String err = "No MessageSender interface to connect ton";
			logger.error("CorrelatorManagementImplementation.connectEventConsumer() - " + err);
			throw new EngineException(err);
		}
		
		String msg = "Null consumer parameter passed to connectEventConsumer().";
		if (consumer == null)
		{
			logger.warn("CorrelatorManagementImplementation.connectEventConsumer() - "+msg);
			throw new EngineException(msg);
		}
		
		if (logger.debugEnabled())
		{
			if (channels == null || channels.length == 0)
			{
				logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - Subscribing to wildcard channel");
			}
			else
			{
				StringBuffer list = new StringBuffer();
				for (int i=0; i<channels.length; ++i) {
					list.append(channels[i]);
					if (i != channels.length-1) list.append(",");
				}
				logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - Subscribing to channels ["+list.toString()+"]");
			}
		}
		
		maybeConnect();
		try
		{
			msg = "Connecting MessagingEventSupplier";
			// check the connection state before we try connecting
			ping();
			return MessagingEventSupplier.connect(this, sharedReceiver, consumer, m_controlConn, channels, disconnectSlow);
		}
		catch (InterruptedMessagingException ime)
		{
			throw new InterruptedEngineException(ime);
		}
		catch (MessagingException me)
		{
			logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - Unable to connect to sender. Removing interfaces.", me);
			dropInterfaces();
			throw new EngineException("Unable to connect to sender "+me.getMessage(), me);
		}
	}

	/**
	 * Causes the connected correlator to subscribe to events of the
	 * specified types on provided the source Engine.
	 *
	 * <p>You can either specify channels that the supplying correlator
	 * will manage and assign events to dynamically, or to fixed channels
	 * created in the EPL using "on all" statement completed with the
	 * "as" keyword.</p>
	 */
	public void attachAsEventConsumerTo(EngineManagement source,
	                                    String[] channels)
	throws EngineException
	{
		attachOrDetachAsEventConsumer(source,
		                              null,
		                              0,
		                              channels,
		                              true,
		                              false,
		                              ConnectMode.LEGACY);
	}

	/**
	 * Causes the connected correlator to subscribe to events of the
	 * specified types on provided the source Engine.
	 *
	 * <p>You can either specify channels that the supplying correlator
	 * will manage and assign events to dynamically, or to fixed channels
	 * created in the EPL using "on all" statement completed with the
	 * "as" keyword.</p>
	 */
	public void attachAsEventConsumerTo(EngineManagement source,
	                                    String[] channels,
	                                    boolean disconnectSlow)
	throws EngineException
	{
		attachOrDetachAsEventConsumer(source,
		                              null,
		                              0,
		                              channels,
		                              true,
		                              disconnectSlow,
		                              ConnectMode.LEGACY);
	}

	/**
	 * Causes the connected correlator to subscribe to events of the
	 * specified types on provided the source Engine.
	 *
	 * <p>You can either specify channels that the supplying correlator
	 * will manage and assign events to dynamically, or to fixed channels
	 * created in the EPL using "on all" statement completed with the
	 * "as" keyword.</p>
	 */
	public void attachAsEventConsumerTo(EngineManagement source,
	                                    String[] channels,
	                                    boolean disconnectSlow,
	                                    ConnectMode connectMode)
	throws EngineException
	{
		attachOrDetachAsEventConsumer(source,
		                              null,
		                              0,
		                              channels,
		                              true,
		                              disconnectSlow,
		                              connectMode);
	}

	/**
	 * Causes the connected correlator to unsubscribe from events of the
	 * specified types on provided the source Engine.
	 */
	public void detachAsEventConsumerFrom(EngineManagement source,
	                                      String[] channels)
	throws EngineException
	{
		attachOrDetachAsEventConsumer(source,
		                              null,
		                              0,
		                              channels,
		                              false,
		                              false,
		                              ConnectMode.LEGACY);
	}

	/**
	 * Causes the connected correlator to unsubscribe from events of the
	 * specified types on provided the source Engine.
	 */
	public void detachAsEventConsumerFrom(EngineManagement source,
	                                      String[] channels,
	                                      ConnectMode connectMode)
	throws EngineException
	{
		attachOrDetachAsEventConsumer(source,
		                              null,
		                              0,
		                              channels,
		                              false,
		                              false,
		                              connectMode);
	}

	/**
	 * Causes the connected correlator to subscribe to events of the
	 * specified types on provided the source Engine specified by the
	 * given hostname and port.
	 *
	 * <p>You can either specify channels that the supplying correlator
	 * will manage and assign events to dynamically, or to fixed channels
	 * created in the EPL using "on all" statement completed with the
	 * "as" keyword.</p>
	 */
	public void attachAsEventConsumerTo(String host,
	                                    int port,
	                                    String[] channels)
	throws EngineException
	{
		attachOrDetachAsEventConsumer(null,
		                              host,
		                              port,
		                              channels,
		                              true,
		                              false,
		                              ConnectMode.LEGACY);
	}

	/**
	 * Causes the connected correlator to subscribe to events of the
	 * specified types on provided the source Engine.
	 *
	 * <p>You can either specify channels that the supplying correlator
	 * will manage and assign events to dynamically, or to fixed channels
	 * created in the EPL using "on all" statement completed with the
	 * "as" keyword.</p>
	 */
	public void attachAsEventConsumerTo(String host,
	                                    int port,
	                                    String[] channels,
	                                    boolean disconnectSlow)
	throws EngineException
	{
		attachOrDetachAsEventConsumer(null,
		                              host,
		                              port,
		                              channels,
		                              true,
		                              disconnectSlow,
		                              ConnectMode.LEGACY);
	}

	/**
	 * Causes the connected correlator to subscribe to events of the
	 * specified types on provided the source Engine.
	 *
	 * <p>You can either specify channels that the supplying correlator
	 * will manage and assign events to dynamically, or to fixed channels
	 * created in the EPL using "on all" statement completed with the
	 * "as" keyword.</p>
	 */
	public void attachAsEventConsumerTo(String host,
	                                    int port,
	                                    String[] channels,
	                                    boolean disconnectSlow,
	                                    ConnectMode connectMode)
	throws EngineException
	{
		attachOrDetachAsEventConsumer(null,
		                              host,
		                              port,
		                              channels,
		                              true,
		                              disconnectSlow,
		                              connectMode);
	}

	/**
	 * Causes the connected correlator to unsubscribe from events of the
	 * specified types on provided the source Engine.
	 */
	public void detachAsEventConsumerFrom(String host,
	                                      int port,
	                                      String[] channels)
	throws EngineException
	{
		attachOrDetachAsEventConsumer(null,
		                              host,
		                              port,
		                              channels,
		                              false,
		                              false,
		                              ConnectMode.LEGACY);
	}

	/**
	 * Causes the connected correlator to unsubscribe from events of the
	 * specified types on provided the source Engine.
	 */
	public void detachAsEventConsumerFrom(String host,
	                                      int port,
	                                      String[] channels,
	                                      ConnectMode connectMode)
	throws EngineException
	{
		attachOrDetachAsEventConsumer(null,
		                              host,
		                              port,
		                              channels,
		                              false,
		                              false,
		                              connectMode);
	}

	/**
	 * This consumer discards every batch it receives.
	 */
	protected static class EventConsumerAdapter
	implements EventConsumer
	{
		public void sendEvents(Event[] events)
		{}
	}

	// Escapes backslashes, spaces and newlines in a channel name
	public static String escapeChannel(String c) {
		if (c.indexOf(' ')==-1 && c.indexOf('\n')==-1 && c.indexOf('\\')==-1) {
			return c;
		} else {
			return c.replace("\\", "\\\\").replace(" ", "\\x20").replace("\n", "\\n");
		}
	}
		
	/**
	 * This builds a text request for the generic management interface of the connected correlator.
	 * The source is either another CorrelatorManagement_TCP, whose host and port are used, or an
	 * explicit host and port. A source of any other class is rejected. Example request:
	 * "addReceiveConnection host1 disconnectSlow 15903 chanA chanB".
	 */
	protected void attachOrDetachAsEventConsumer(EngineManagement source,
	                                             String host, int port,
	                                             String[] channels,
	                                             boolean attach,
	                                             boolean disconnectSlow,
	                                             ConnectMode connectMode)
	throws EngineException
	{
		boolean parallel = connectMode == ConnectMode.PARALLEL;
		
		String msg = "Invalid source";
		CorrelatorManagement_TCP that = null;
		boolean disconnectSource = false;
		try
		{
			if (host == null && source != null)
			{
				try
				{
					that = (CorrelatorManagement_TCP)source;
				}
				catch(ClassCastException e)
				{
					logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - " + msg);
					throw new EngineException(msg, e);
				}
	
				// host is always null at this point, because the enclosing test requires it.
				if (host == null)
				{
					host = that.m_host;
					port = that.m_port.intValue();
				}
			}
			
			if (logger.debugEnabled())
			{
				logger.debug("attachOrDetachAsEventConsumer(source="+source+" host="+host+" port="+port+" attach="+attach);
			}
			
			synchronized (m_senderMutex) {
				if(m_monitorOnly || (that != null && that.m_monitorOnly))
					throw new EngineException("Cannot attach or detach event consumers to monitor-only Engine connection");
	
				// This line is a no-op debug hook, unless the named debug setting enables a delay.
				DebugSleep.DEBUG_SLEEP("AP_D15744", 300L);	
	
				if (m_receiveOnly)
					throw new EngineException("Cannot use receive-only Engine connection to attach or detach that Engine as an EventConsumer");
                
	
				if (!isReceiver)
				{
					String message = "No local MessageReceiver interface to connect remote sender to";
					logger.error(message);
					throw new EngineException(message);
				}
				try {
					GenericComponentManagementClient component = new GenericComponentManagementClient(new HTTPClientConnector(m_host, m_port.intValue()));
					StringBuilder request = new StringBuilder();
					if (attach) {
						request.append("add");
					} else {
						request.append("remove");
					}
					request.append("ReceiveConnection ").append(host).
					append(" ");
					if (disconnectSlow) {
						request.append("disconnectSlow ");
					}
					if (parallel) {
						request.append("parallel ");
					}
					request.append(port);
					// In parallel mode each channel is a separate request. A failure on one
					// channel does not stop the others, and the last failure is rethrown after all
					// have been tried. A parallel detach with no channels falls through to the
					// single request without channels. A parallel attach with no channels sends no
					// request.
					if (parallel&&(channels.length!=0||attach)) {
						// parallel connections are requested one channel at a time
						Exception lastException = null;
						boolean allSucceed = true;
						request.append(" ");
						for (int i = 0; i < channels.length; i++) {
							try {
								String result = component.doRequest(request.toString() + escapeChannel(channels[i]));
								// The management interface reports success as an empty reply. Any
								// text in the reply is treated as the error message.
								if (!result.equals("")) {
									logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - result=<" + result + ">");
									throw new EngineException(result);
								}
							} catch (Exception e) {
								lastException = e;
								allSucceed = false;
							}
						}
						if (!allSucceed) {
							throw lastException;
						}
					} else {
						for (int i = 0; i < channels.length; i++) {
							request.append(" ").append(escapeChannel(channels[i]));
						}
						if (logger.debugEnabled())
						{
							logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Sending request " + request);
						}
						String result = component.doRequest(request.toString());
						if (!result.equals("")) {
							logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - result=<" + result + ">");
							throw new EngineException(result);
						}
						logger.debug("CorrelatorManagementImplementation.persistentAttachOrDetachAsEventConsumer() - success");
					}
				} catch (GenericComponentManagementException gcme) {
					throw new EngineException(gcme.getMessage(), gcme);
				} catch (CompoundException ce) {
					throw new EngineException(ce.getMessage(), ce);
				} catch (Exception e) {
					throw new EngineException(e.getMessage(), e);
				}
			}
		}
		finally
		{
			if (disconnectSource)
			{
				try
				{
					source.disconnect();
				}
				catch (EngineException ee) {}
			}
		}	
	}
	
	/**
	* Sets the persistent list of Receive connections
	* to the given list
	*/
	
	@Override
	public void setPersistentReceiveConnections(EngineConnection... connections) throws EngineException
	{
		if (connections == null){
			connections = new EngineConnection[0];
		}

		try {
			StringBuilder request = new StringBuilder();
			request.append("setReceiveConnections ");
			for (EngineConnection c : connections){
				request.append(c.getHost());
				request.append(' ');
				request.append(c.getPort());
				String[] channels = c.getChannels();
				
				// if no channels specified, add an empty string as the only channel
				if (channels.length==0) channels = new String[] {""};
				
				for (String channel: channels){
					request.append(' ').append(escapeChannel(channel));
				}
				request.append('\n');
			}

			if (logger.debugEnabled()) {
				logger.debug("CorrelatorManagementImplementation.setPersistentReceiveConnections() - Sending request: \"" + request + "\"");
			}
			
			GenericComponentManagementClient component = new GenericComponentManagementClient(new HTTPClientConnector(m_host, m_port.intValue()));
			String result = component.doRequest(request.toString());
			if (!result.equals("")) {
				logger.debug("CorrelatorManagementImplementation.setPersistentReceiveConnections() - result=<" + result + ">");
				throw new EngineException(result.trim());
			}
			logger.debug("CorrelatorManagementImplementation.setPersistentReceiveConnections() - success");
		} catch (GenericComponentManagementException gcme) {
			throw new EngineException(gcme.getMessage(), gcme);
		} catch (CompoundException ce) {
			throw new EngineException(ce.getMessage(), ce);
		}
	}


    /**
     * The component version that the engine reported when connect() last ran.
     */
    public String getEngineVersion() throws EngineException
    {
        return m_version;
    }


	/** Sends the given events to the connected engine.
        * @throws EngineException If there is a problem sending the given events.
        * @throws InterruptedEngineException If the thread is interrupted.
	*/
	public void sendEventsNoBatching(Event[] events) throws EngineException
	{
			if (events == null || events.length == 0) return;  
			
			if(m_receiveOnly)
			{
				String err = "Cannot send events over a receive-only Engine connection";
				logger.error("CorrelatorManagementImplementation.sendEvents() - " + err);
				throw new EngineException(err);
			}
			maybeConnect();
			synchronized (m_senderMutex)
			{
				try
				{
					flushEvents();
				} catch (InterruptedException e) {
					String err = "CorrelatorManagementImplementation.sendEvents() - No events were sent, because the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
					logger.debug(err);
					throw new InterruptedEngineException(err, e);
				}

				try
				{
					int numEvents = events.length;
					// Create new EventSeq containing all the messages
					EventSeq eventSeq = new EventSeq(numEvents);
					
					for (int i = 0; i < numEvents; i++)
					{
						eventSeq.appendEventMessage(new EventMessage(events[i].getText(), events[i].getChannel()));
					}
					long lastSequenceNumber;
					synchronized (m_sequenceMutex)
					{
						// Create and send a message for this event sequence
						Message msg = new Message(m_nextSequenceNumber, eventSeq);		
						// Add it to the list of messages which haven't been ACK'd
						addPendingMessage(msg);
						
						m_sender.sendMessage(msg);
						// Each event uses its own sequence number, and the wait is for the last
						// one. For example, with next at 10 and 3 events, next becomes 13 and the
						// wait targets 12.
						m_nextSequenceNumber += numEvents;
						lastSequenceNumber = (m_nextSequenceNumber - 1);
					}
					waitForAck(lastSequenceNumber);
				}
				catch (InterruptedMessagingException e) 
				{
					String err = "Failed to send events " + e.getMessage();
					logger.debug("CorrelatorManagement_TCP.sendEvents() - "+err, e);
					throw new InterruptedEngineException(err);
				}
				catch (MessagingException e){
					String err = "CorrelatorManagementImplementation.sendEvents() - Failed to send events. "+e.getMessage();
					logger.error(err);
					throw new EngineException(err);
				}
				catch (InterruptedException ie)
				{
					String err = "CorrelatorManagementImplementation.sendEvents() - Failed to send events. "+ie.getMessage();
					logger.debug(err);
					throw new InterruptedEngineException(err,ie);
				}
			}
	}

  /**
   * This sends asynchronously through a MessageBatcher and returns without waiting for an ack.
   * Callers use flushEvents to wait. Null or empty input returns at once.
   */
  public void sendEvents(Event[] events) throws EngineException
  {
      if (events == null || events.length == 0) return;
      
      if(m_receiveOnly)
      {
	      String err = "Cannot send events over a receive-only Engine connection";
	      logger.error("CorrelatorManagementImplementation.sendEvents() - " + err);
	      throw new EngineException(err);
      }

      maybeConnect();
			synchronized (m_senderMutex)
			{
				// The batcher is started on first use and restarted if its thread has died. The
				// disconnect and remote-disconnect paths set it back to null.
				if (m_batcher == null || !m_batcher.isAlive())
				{
					if (m_batcher != null && !m_batcher.isAlive())
					{
						logger.debug("CorrelatorManagementImplementation.sendEvents() - event batcher thread "+m_batcher+" has been stopped; this may indicate a problem");
					}

					m_batcherAdapter = new BatcherSenderAdapter(this);
					// The fourth argument is 0 when the host has more than one processor and 100
					// on a single processor.
					m_batcher = new MessageBatcher(m_batcherAdapter, null, 1000, availableProcessors > 1 ? 0L : 100L, true);
		

					m_batcher.start();
				}

				try 
				{
					EventSeq eventSeq = new EventSeq(events.length);
					for (Event e: events)
					{
						eventSeq.appendEventMessage(new EventMessage(e.getText(), e.getChannel()));
					}
					synchronized (m_sequenceMutex)
					{
						final Message msg = new Message(m_nextSequenceNumber, eventSeq);
						// Add it to the list of messages which haven't been ACK'd
						addPendingMessage(msg);
						
						// The message is numbered and stored as pending before it is handed to the
						// batcher. A nack can then replay it even if the batcher has not yet sent
						// it.
						m_batcher.sendMessage(msg, true);
						m_nextSequenceNumber += events.length;
					}
				}
				catch (InterruptedMessagingException e) 
				{
					throw new InterruptedEngineException(e);
				}
				catch (MessagingException e) 
				{
					String err = "CorrelatorManagementImplementation.sendEvents() - Failed to send events. "+e.getMessage();
					logger.error(err);
					throw new EngineException(err, e);
				}
		}
  }


	/**
	 * Wait for events previously sent through this client 
	 * to have been received by the respective 
	 * engine, including limited error checking. Only events sent from the
	 * same client to the same connection are guaranteed to have been received.
	 * This method <b>only</b> waits for the Engine  
	 * to receive (but not process) the messages, not for messages to be 
	 * injected or processed by any monitors.
     * @throws EngineException If there is a problem.
     * @throws InterruptedException If the thread is interrupted.
	 */
	public void flushEvents() throws EngineException, InterruptedException
	{
			final long blockSeqNum = m_pendingMessages.getNextSeqnum() - 1;
			if (blockSeqNum >=1)
			{
				logger.debug("CorrelatorManagementImplementation.flushEvents() - waiting for message: "+blockSeqNum);
				if (!m_wakeupHeap.blockUntil(blockSeqNum))
				{
					String err = "CorrelatorManagementImplementation.flushEvents() - Problem communicating with the engine while waiting for messages to be acknowledged. ";
					logger.error(err);
					throw new EngineException(err);
				}
			}
			else
			{
				logger.debug("CorrelatorManagementImplementation.flushEvents() - no events to wait for");
			}
	}
	
	/**
	 * Blocks until the engine acknowledges seq, and fails if the connection is lost first.
	 */
	private void waitForAck(long seq) throws MessagingException, InterruptedException
	{
		if (!m_wakeupHeap.blockUntil(seq))
			throw new MessagingException("the connection was lost before the engine acknowledged it");
	}

	/**
	 * This is synchronised on this object. The steps are: control connection and remote physical
	 * ID, then the generic management ping, then probing the correlator, receiver and sender
	 * interfaces. At least one interface must answer, or the call throws. A second ping follows,
	 * then the sender is reset unless receive-only, and finally the keep-alive check runs.
	 */
	private synchronized void connect() throws EngineException
	{
		logger.info("CorrelatorManagementImplementation.connect() - Connecting to correlator...");
		try
		{
			if (m_controlConn == null)
			{
				m_controlConn = ControlConnection.getConnection(m_host, m_port.intValue(), this.toString(), getProcessName(), true);
			}
			currentRemotePhysicalId = m_controlConn.getComponentIDs().getPhysicalID();
		} 
		catch (InterruptedMessagingException ime)
		{
			throw new InterruptedEngineException(ime);
		}
		catch (Exception e)
		{
			logger.debug("Caught exception ", e);
			throw new EngineException("Error initialising TCP layer "+e.getMessage(),e);
		}
		logger.debug("CorrelatorManagement_TCP: Control connection - got controlConnection.");

		try
        {
			 m_genericComponentManagement = new GenericComponentManagementClient(new HTTPClientConnector(m_host, m_port.intValue()));
             m_genericComponentManagement.ping();
             m_version = m_genericComponentManagement.getComponentVersion();
        } 
		catch (GenericComponentManagementException e) 
		{
			throw new EngineException("Unable to ping component: "+e.getMessage(), e);
		}
		
    // This starts out assuming a correlator, then clears the flag if the HTTP ping fails. An
    // interrupt is the only failure that propagates.
    isCorrelator=true;
    try {
      correlatorPing();
    } catch (InterruptedEngineException iee) {
      throw iee;
    } catch (Exception e) {
      isCorrelator=false;
    }
    try { isReceiver = m_controlConn.isReceiver(); } catch (InterruptedMessagingException ime) { throw new InterruptedEngineException(ime); } catch (Exception e) { }
		try { isSender = m_controlConn.isSender(); } catch (InterruptedMessagingException ime) { throw new InterruptedEngineException(ime); } catch (Exception e) { }

		if (!isCorrelator && !isReceiver && !isSender)
		{
			throw new EngineException("Unable to find any supported management/messaging interfaces.");
		}

		// This second round trip confirms that the client can open the extra connection the
		// transport needs. A failure here is reported as a hostname problem and drops the
		// interfaces.
		try
		{
			if (isCorrelator) {
				logger.debug("CorrelatorManagementImplementation.connect() - Pinging on correlator interface");
				correlatorPing();
			}
			m_controlConn.ping();
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e)
		{
			dropInterfaces();
			throw new EngineException("Made initial connection to the server, but failed to open a second " +
					"connection. This may be because this machine does not recognise the hostname of the machine the server is running on.", e);
		}
        
        if (logger.debugEnabled()) logger.debug("CorrelatorManagementImplementation.connect() - m_receiveOnly: "+m_receiveOnly);
        
		if (!m_receiveOnly) 
		{
			try
			{
				// The sender slot is taken while the sender is connected and sequence state is
				// reset. The finally block always releases it, including when the connect fails
				// and only a log entry is written.
				senderWaitForOperation();
				m_sender.connect(m_controlConn); 
					
				synchronized (m_sequenceMutex)
				{
					// The old wakeup heap is stopped so that any threads still blocked on it are
					// released. The new heap, the empty pending store and the sequence restart at
					// 1 together give numbering that matches the new receiver.
					if (m_wakeupHeap != null) m_wakeupHeap.stop();
					m_wakeupHeap = new WakeupHeap(0L);
					m_pendingMessages.clear();
					m_nextSequenceNumber = 1;
				}
			}
			catch (MessagingException e)
			{
				logger.error("sender connect error", e);
			}
			finally {
				senderFinishOperation();
			}
		}
	
		String component;
		if (m_genericComponentManagement != null) {
			try {
				component = m_genericComponentManagement.getType();
			} catch (GenericComponentManagementException e) {
				throw new EngineException(e.getMessage(), e);
			}
		} else if (isCorrelator) {
			component = "messaging correlator";
		} else {
			component = "unknown component";
		}
		logger.info("CorrelatorManagementImplementation.connect() - Successfully connected to the "+component);
			
		idle();
	}
	/**
	 * This starts the keep-alive thread only for a receive-only client with no shared receiver
	 * connected. The null check under the lock ensures only one thread is started.
	 */
	private void idle() {
		if (m_receiveOnly && !sharedReceiver.isConnected()) {
			synchronized (this) {
				if (keepAliveThread == null) {
					keepAliveThread = new KeepAliveThread();
				}
			}
		}
	}
	/**
	 * This reconnects only when every interface flag is false. A connection that has silently died
	 * but is still flagged is not detected here.
	 */
	private synchronized void maybeConnect() throws EngineException
	{
		if (!isCorrelator && !isReceiver && !isSender)
			connect();
	}

	/**********************************************************************
		Disconnection from Correlator server
	**********************************************************************/
    
    /**
    * Disconnect this <code>EngineManagement</code> from the engine it is connected 
    * to.
    */
	public synchronized void disconnect() throws EngineException {
		if (keepAliveThread != null) {
			try {
				keepAliveThread.stop();
				keepAliveThread=null;
			} catch (InterruptedException ie) {
				throw new EngineException("Interrupted while disconnecting", ie);
			}
		}
		logger.debug("CorrelatorManagementImplementation.disconnect() - entered.");
		synchronized (m_senderMutex)
		{
			if (m_batcher != null)
			{
				logger.debug("CorrelatorManagementImplementation.disconnect() - event batcher is active - calling flush events");
				try
				{
					flushEvents();
				} 
				catch (InterruptedException e)
				{
					logger.warn("CorrelatorManagementImplementation.disconnect() - interrupted while waiting for flushEvents: ", e);
				}
				catch (EngineException e)
				{
					logger.warn("CorrelatorManagementImplementation.disconnect() - flushEvents failed: ", e);
				}
				logger.debug("CorrelatorManagementImplementation.disconnect() - event batcher is active - stopping batcher");
				m_batcher.finish();
				m_batcher = null;
				m_batcherAdapter = null;
			}
			m_sender.disconnect();
			if (m_controlConn != null) {
			    synchronized (m_controlConn) {
			        int refCount = m_controlConn.decrRefCount("CorrelatorManagement_TCP");
			        if(refCount <= 0)
			        {
			            m_controlConn = null;
			        }
			    }
			}
			DebugSleep.DEBUG_SLEEP("AP_D14861", 10000L);
		}
		dropInterfaces();
	}

/**********************************************************************
		 MessageReceiver Interface Implementation
*********************************************************************/
		
	public void removeAllChannels() throws MessagingException
	{
		logger.error("CorrelatorManagementImplementation.removeAllChannels() - Rejecting incoming removeAllChannels() call");
		throw new MessagingException("RemoveAllChannles() unsupported");
	}

	/**
	 * This returns a fresh pair of IDs on every call.
	 */
	public ComponentIDTuple getComponentIDs()
	{
		return new ComponentIDTuple(ComponentIDTuple.generatePhysicalID(), ComponentIDTuple.generatePhysicalID());
	}


		public void addChannels(String[] channels) throws MessagingException
		{
			logger.error("CorrelatorManagementImplementation.addChannels() - Rejecting incoming addChannels() call");
			throw new MessagingException("addChannels() unsupported");
		}
	
		public void removeChannels(String[] channels) throws MessagingException
		{
			logger.error("CorrelatorManagementImplementation.removeChannels() - Rejecting incoming removeChannels() call");
			throw new MessagingException("removeChannels() unsupported");
		}
	
		public void sendAck(long sequenceNum) throws MessagingException
		{
			sendAck(sequenceNum, false, 0);
		}
	
		/**
		 * For an ack, every pending message up to sequenceNum is dropped and threads waiting on
		 * the wakeup heap are woken. For a nack, pending messages from lowestToReplay up to
		 * sequenceNum are resent in order.
		 */
		public void sendAck(long sequenceNum, boolean nack, long lowestToReplay)
									throws MessagingException
		{
			if (logger.debugEnabled()) logger.debug("CorrelatorManagementImplementation.sendAck() - sequenceNum: "+sequenceNum+", nack: "+nack+", lowestToReplay: "+lowestToReplay);
			if (nack)
			{
				logger.debug("CorrelatorManagementImplementation.sendAck() - replaying after nack");
				// NACK, resend messages
				long lastReplayed[] = new long[1];
				lastReplayed[0] = lowestToReplay;
				while (lastReplayed[0] < sequenceNum)
				{
					// Replay runs in batches of at most 100. Message.merge may combine them into
					// fewer messages. The loop stops early when the store has nothing more in the
					// range.
					Message messages[] = new Message[100];
					int count;
					synchronized(m_pendingMessages) {
						count = m_pendingMessages.replay(messages, 100, lastReplayed[0], lastReplayed);
						if (count == 0) break;
						count = Message.merge(messages, count);
					}
					// Resending happens outside the store lock, so acks arriving meanwhile are not
					// blocked behind the network writes.
					for(int i=0; i<count; ++i) {
						DebugSleep.DEBUG_SLEEP("AP_D14861", 2002L);
						m_sender.sendMessage(messages[i]);
					}
				}
			}
			else
			{
				synchronized(m_pendingMessages)
				{
					logger.debug("CorrelatorManagementImplementation.sendAck()");
					// remove the acknowledged messages from the list of those that still need to be ACK'ed
					m_pendingMessages.gc(sequenceNum);
					m_wakeupHeap.notify(sequenceNum);
				}
			}
		}

		/**
		 * Errors are stored by sequence number and read by the waiting caller after the matching
		 * ack.
		 */
		public void sendError(long sequenceNumber, int errorLevel, String message)
		{
			m_errorStore.addError(sequenceNumber, errorLevel, message);
		}

    /**
     * This waits for any in-progress sender operation to finish, then claims the sender slot. The
     * caller must release it with senderFinishOperation.
     */
    private void senderQuiesce()  throws InterruptedEngineException {
        logger.debug("CorrelatorManagementImplementation.senderQuiesce()");
        senderWaitForOperation();
    }

    private void senderWaitForOperation() throws InterruptedEngineException {
        synchronized(m_senderMutex)
        {
            logger.debug("CorrelatorManagementImplementation.senderWaitForOperationLocked()");
            while(m_senderActive) {
                try {
                    // wait() releases m_senderMutex, so the thread holding the slot can enter
                    // senderFinishOperation and notify.
                    m_senderMutex.wait();
                } catch (InterruptedException ie) {
                    throw new InterruptedEngineException(ie);
                }
            }
            m_senderActive = true;
            logger.debug("CorrelatorManagementImplementation.senderWaitForOperationLocked() - Done");
        }
    }

    private void senderFinishOperation() {
        synchronized(m_senderMutex)
        {
            m_senderActive = false;
            m_senderMutex.notify();
        }
    }

    
		/**
		 * The message is stored under the store's own lock, so ack handling on another thread sees
		 * a consistent store. The get into a one-element array does not change which messages stay
		 * pending.
		 */
		private void addPendingMessage(Message message)
		{
			synchronized(m_pendingMessages)
			{
				m_pendingMessages.put(message);
	
				Message messageBatch[] = new Message[1];
				m_pendingMessages.get(messageBatch, 1);
			}
		}

	public String toString() { 
		return "CorrelatorManagement_TCP<"+m_host+":"+m_port+">_"+instanceId;
	}
	
    /**
    * {@inheritDoc}
    * The messaging level must be connected -- and we will connect if it isn't -- in order to
    * find out what the physical identifier of the remote component is.
    */
    public long getRemotePhysicalComponentID() {
		try {
            ping();
            ComponentIDTuple ids = m_controlConn.getComponentIDs();
            idle();
			return ids.getPhysicalID();
        }
        catch (Exception e)
        {
			return currentRemotePhysicalId;
        }
    }

	/**
	 * This owns the TCP link to the correlator's receiver and the multiplexer that all outgoing
	 * messages pass through. sendMessage assumes connect() has run, because m_multiplexer is null
	 * before that.
	 */
	private class Sender {
		protected MessageReceiverRemoteInterface m_serverReceiver;
		private EventMultiplexer m_multiplexer;
		
		private final CorrelatorManagement_TCP m_correlatorManagement = CorrelatorManagement_TCP.this;

		private void connect(ControlConnection controlCon) throws MessagingException
		{
			logger.debug("CorrelatorManagement_TCP.connect()");

			// Connect a java MessageSender to the DataReader of the correlator
				Messaging.ConnectReceiverStatus status = new Messaging.ConnectReceiverStatus();
				MessageReceiverRemoteInterface serverReceiver = Messaging.connectSenderToReceiver_TCP(controlCon, m_correlatorManagement, null, false, status);
				// A receiver that expects replay cannot be served, because the pending store was
				// not kept for it. The connection is dropped and retried once. If the receiver
				// still expects replay, the connect fails with MessagingException.
				if (status.needsReplay)
				{
					logger.warn("Connected to event consumer that expects replay: disconnecting...");
					try 
					{
						Messaging.disconnectSenderFromReceiver(m_correlatorManagement, serverReceiver);
					} catch (MessagingException ex) {
						logger.warn("Failed to disconnect cleanly from event consumer that expects replay (first attempt)");
						throw new MessagingException("Cannot connect to event consumer that expects replay");
					}
					logger.warn("Disconnected from event consumer that expects replay: retrying connection...");
					status = new Messaging.ConnectReceiverStatus();
					serverReceiver = Messaging.connectSenderToReceiver_TCP(controlCon, m_correlatorManagement, null, false, status);
					if (status.needsReplay)
					{
						try
						{
							Messaging.disconnectSenderFromReceiver(m_correlatorManagement, serverReceiver);
						} 
						catch (MessagingException ex)
						{
							logger.warn("Failed to disconnect cleanly from event consumer that expects replay (second attempt)");
							throw new MessagingException("Receiver still expecting replay after reconnection: giving up");
						}
						catch (Throwable e)
						{
							throw new MessagingException("Receiver still expecting replay after reconnection: giving up");
						}
						/* this shouldn't really happen so we just bomb out */
						throw new MessagingException("Receiver still expecting replay after reconnection: giving up");
					}
				}
				setReceiver(serverReceiver);
				m_multiplexer.connect(m_correlatorManagement);
		}

		private void disconnect()
		{
			logger.debug("CorrelatorManagement_TCP.disconnect() - GOT lock on this");

			synchronized(this)
			{
				try 
				{
					DebugSleep.DEBUG_SLEEP("AP_D16107_2", 1000L);	
					logger.debug("CorrelatorManagement_TCP.disconnect() - calling Messaging.disconnectSenderFromReceiver()...");
					Messaging.disconnectSenderFromReceiver(m_correlatorManagement, m_serverReceiver);
				} 
				catch (MessagingException e)
				{
					logger.warn("CorrelatorManagement_TCP.disconnect() - Caught MessagingException while calling Messaging.disconnectSenderFromReceiver(). Detail: "+e.getMessage());
				}
			}
			logger.debug("CorrelatorManagement_TCP.disconnect() - Done");
		}
		
		void setReceiver(MessageReceiverRemoteInterface serverReceiver)
		{
			DebugSleep.DEBUG_SLEEP("AP_PAM21469", 1000L);
			m_multiplexer = new EventMultiplexer(serverReceiver);
			m_serverReceiver = serverReceiver;
		}

		void sendMessage(Message message) throws MessagingException
		{ 
			this.sendMessage(message,true);
		}

		/**
		 * Messages go out through the multiplexer. The single-argument overload always requests an
		 * ack, and the batcher passes its own choice.
		 */
		void sendMessage(Message message, boolean requestAck) throws MessagingException
		{ 
			m_multiplexer.sendMessage(m_correlatorManagement, message, requestAck);
		}
		
		
		/**
		 * This is called when the receiver goes away. It stops the wakeup heap so threads blocked
		 * in blockUntil or flushEvents return, and it discards the batcher along with any events
		 * it still holds. It also waits for any sender operation in progress before returning. An
		 * interrupt during that wait is ignored, but the slot is released in the finally block
		 * regardless.
		 */
		void remoteDisconnect(MessageReceiverRemoteInterface receiver, boolean clean, String message)
		{
			logger.debug("CorrelatorManagement_TCP$Sender.onSenderRemoteDisconnect - "+CorrelatorManagement_TCP.this+" - "+message);
			synchronized (this) {
				if (m_multiplexer != null) {
					m_multiplexer.disconnect(m_correlatorManagement);
				}
			}
			synchronized(m_sequenceMutex)
			{
				if( null != m_wakeupHeap )
					m_wakeupHeap.stop();
			}
			
			// Throw out any queued messages
			synchronized(m_senderMutex)
			{
				if (m_batcher != null)
				{
					m_batcher.finish();
				}
				m_batcher = null;
				m_batcherAdapter = null;
				try {
			    	senderQuiesce();
			    } catch (InterruptedEngineException iee) {
		    	}
		    	try {
				    DebugSleep.DEBUG_SLEEP("AP_D14861", 20001L);
				} finally {
				    senderFinishOperation();
				}
			}	
			logger.debug("CorrelatorManagement_TCP.onSenderRemoteDisconnect() - Done");
		}
	}

	/**
	 * Forwards the remote disconnect notification to the sender.
	 */
	public void onSenderRemoteDisconnect(MessageReceiverRemoteInterface remote, boolean clean, String message) {
		m_sender.remoteDisconnect(remote, clean, message);
	}
}
