package com.raldemex.net.beans;

import com.raldemex.net.beans.interfaces.PingClientInterface;
import com.raldemex.net.interfaces.PingableClient;
import com.raldemex.net.interfaces.PingableClientFactory;
import com.raldemex.util.CompoundException;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A bean which allows you to send ping commands to a server.<br><br>
 *
 * The bean was written so that it keeps it's connection open to a server.
 * When pingServer() is called and the bean is not connected, it attempts to
 * connect first and the operation then proceeds.  A background thread polls the
 * connection and keeps the beanConnected property up to date.
 * 
 */

public class PingBean implements PingClientInterface {

/* ------------------------- Member variables -------------------------- */

	// the logger
	protected static final Logger logger = Logger.getLogger(PingBean.class);
			
/* -------------------------- static fields ---------------------------- */
	
	// defaults for host and port properties
	protected static String s_host = DEFAULT_HOST;
	/**
	 * Class-wide defaults; instances do not read these, they keep their own host and port fields.
	 */
	protected static int s_port = PingBean.DEFAULT_PORT;

	// code to signify stdin/out (primarily internal use only)
	protected static final String STDIN = "-";
	
/* -------------------------- Member variables ------------------------- */

	// saved properties (server connection details)
	protected volatile String host = DEFAULT_HOST;
	protected volatile int port = PingBean.DEFAULT_PORT;
	protected volatile String processName = DEFAULT_PROCESS_NAME;
	
	// the PingableClient currently being used for the connection to the server.
	protected volatile PingableClient pingableClient = null;
	
	// state info
	private volatile boolean beanConnected = false;
	
	// property change listener support
	protected final transient PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(
			this);
	
	// tests the connection to the server
	private transient volatile ConnectionPollingThread connectionPollingThread = null;
	/**
	 * Milliseconds between background pings; it is handed to each polling thread when connect()
	 * creates it.
	 */
	private volatile int connectionPollingInterval = 500;

	// when true, pings are refused, polling stops and beanConnected changes are not fired.
	private volatile boolean shuttingDown = false;

/* --------------------- constructors, initialisers -------------------- */

	/**
	 * PUBLIC Constructor:
	 * Initialises properties with default values.
	 * 
	 */
	public PingBean() {
		logger.debug("PingBean.PingBean() - Initialising properties to defaults.");

		// Repeats the field initialisers so the two-argument constructor, which runs this one
		// first, starts from known defaults.
		host = DEFAULT_HOST;
		port = DEFAULT_PORT;
		processName = DEFAULT_PROCESS_NAME;
		beanConnected = false;
	}

	/**
	 * PUBLIC Constructor:
	 * Initialise properties from parameters.
	 * 
	 * @param socket_hostname
	 * @param socket_port
	 * @param processName
	 * @throws CompoundException
	 */
	public PingBean(String socket_hostname, int socket_port, String processName)
	throws CompoundException {
		this();		// calls the default constructor.
		
		logger.debug("PingBean.PingBean(String, int) - setting properties to those passed as params...");
		host = socket_hostname;
		port = socket_port;
		this.processName = processName;
		
		logger.debug("PingBean.PingBean(String, int) - calling connect()...");
		// A failure here throws out of the constructor, so no instance is returned and nothing is
		// left connected.
		connect();
	}

/* ---------------------------- functions ------------------------------ */

	/**
	 * Connects to the server using the currently assigned host and port property settings.
	 * 
	 * @throws CompoundException
	 */
	protected synchronized void connect() throws CompoundException {
			
		// A second connect would orphan the live client and its polling thread, so a reconnect
		// must go through disconnect() first.
		if (pingableClient != null) {
			// could do a test on the current connection here; 
			// for the moment we just throw an exception - apps should call disconnect()
			// and then connect again.
			logger.warn("PingBean.connect() - Already connected.  Throwing exception.");
			throw new CompoundException("Must explicitly disconnect exisiting connection before attempting to reconnect.");
		} else {
			logger.debug("PingBean.connect() - Adding shutdown hook.");

			try {
				// gets a PingableClient object telling us the server at the
				// other end of the connection can accept ping objects.
				logger.debug("PingBean.connect() - connecting to server...");
				
				// The client is assigned before the polling thread is created because the thread
				// is bound to this exact client instance.
				pingableClient = PingableClientFactory.connectToServer(host, port);
				
				connectionPollingThread = new ConnectionPollingThread(
					pingableClient, connectionPollingInterval);
				connectionPollingThread.start();
				
				// Fired only once the client exists and polling has started, so listeners that see
				// true find isPolling() true as well.
				setBeanConnected(true);
				
			} catch (CompoundException ee) {
				logger.warn("PingBean.connect() - Failed to create PingableClient interface.");
				logger.warn(ee.toString());
				// On failure pingableClient stays null, so a later pingServer() will retry the
				// connection.
				throw ee;
			}
		}
	}

	@Override
	public void connectNow() throws CompoundException {
		// call pingServer(), which automatically calls connect() if necessary.
		logger.debug("PingBean.connectNow() - forcing connection attempt by calling pingServer()...");
		try {
			// Connecting is a side effect of the ping, so connectNow() also fails if the server
			// accepts the connection but the ping fails.
			pingServer();
		} catch (CompoundException ce) {
			logger.warn("PingBean.connectNow() - Failed to connect. Re-throwing exception.");
			throw ce;
		}
		logger.debug("PingBean.connectNow() - complete.  The bean should now be connected.");
	}

	/**
	 * Stops the connection polling thread, removes the server, and generally
	 * cleans up.
	 * 
	 * @throws CompoundException
	 */
	@Override
	public synchronized void disconnect() throws CompoundException {
		if (pingableClient != null) {
			logger.debug("PingBean.disconnect() - entering synchronized block...");
			// The method is already synchronized, so this re-entrant lock adds no further
			// exclusion.
			synchronized (this) { 
				logger.debug("PingBean.disconnect() - removing reference to Pingable object.");
				pingableClient = null;
				
				// finish() stops the loop and drops the thread's client; interrupt() cuts short
				// its sleep so it exits without waiting a full interval.
				connectionPollingThread.finish();
				connectionPollingThread.interrupt();
				connectionPollingThread = null;
				
				// Fired while the monitor is held, so listeners run on this thread inside the
				// lock.
				setBeanConnected(false);
			}
			logger.debug("PingBean.disconnect() - Removing shutdown hook.");
		}
	}
		
	/*****************************************************************
	 * Makes sure relevant resources are cleaned up before the bean becomes disposed.
	 */
	@Override
	public void dispose() {
		try {
			// Exceptions are logged and swallowed so disposal never fails; shuttingDown is not set
			// here.
			disconnect();
		} catch (Exception e) {
			logger.error("An error occurred during disconnection: ", e);
		}
	}

	/**
	 * Ping the server (generally to ensure it's live).
	 * 
	 * @throws CompoundException
	 */
	@Override
	public synchronized void pingServer() throws CompoundException {
		if (shuttingDown) {
			String msg = "PingBean.pingServer() - In process of shutting down. Aborting ping."; 
			logger.warn(msg);
			// Abort the ping - the connection is likely to get broken shortly.
			throw new CompoundException(msg);
		}
		
		if (pingableClient == null) {
			logger.debug("PingBean.pingServer() - no connection to an server - calling connect()...");
			// If connect() throws, the ping below is not reached, so pingableClient is never null
			// at that point.
			connect();	// connect() will assign a non-null server or throw an exception
		}
		
		try {
			pingableClient.ping();
		} catch(CompoundException ee) {
			logger.info("PingBean.pingServer() - Caught an CompoundException while pinging the server.");
			logger.debug("", ee);
			throw ee;
		}
	}

	// Property accessors/mutators (public methods) ----------------------------
	
	/**
	 * Getter for the host property.
	 * @see com.raldemex.net.beans.interfaces.PingClientInterface#getHost()
	 */
	@Override
	public String getHost() {
		return host;
	}
	/**
	 * Setter for host property.<br><br>
	 * 
	 * If the bean is already connected then it will re-connect to the new host using
	 * these connection parameters.  If the new connection fails then the new host remains set
	 * and the bean stays disconnected.
	 * 
	 * @param newHostValue the new host value
	 */
	@Override
	public void setHost(String newHostValue) throws CompoundException {
		synchronized (this) {
			logger.debug("PingBean.setHost() - newHostValue: " + newHostValue);
			// Null-safe inequality check: a null host replaced by null, or an equal string,
			// changes nothing and fires no event.
			if (host == null && newHostValue != null || host != null
					&& !host.equals(newHostValue)) {
				String oldHost = host;
				boolean wasConnected = pingableClient != null;
				// Disconnect happens before the host is assigned so the old connection is not left
				// running against the old settings.
				disconnect();
				// assign new host since now disconnected
				host = newHostValue;
				try {
					if (wasConnected) {
						// no need to reset bound variables since now connect() should re-assign 
						// the PingableClient & 'connect' state variables.
						connect();
					} // otherwise leave disconnected and don't try to connect
				} finally {
					// In the finally block so the new value is announced even when the reconnect
					// throws and the bean stays disconnected.
					propertyChangeListeners.firePropertyChange("host", oldHost,
							host);
				}
			}
		}
	}

	/**
	 * Getter for the port property.
	 * @see com.raldemex.net.beans.interfaces.PingClientInterface#getPort()
	 */
	@Override
	public int getPort() {
		return port;
	}
	/**
	 * Setter for the port property.<br><br>
	 * 
	 * If the bean is already connected then it will re-connect to the new hostname and port.
	 * If the new connection fails then the new port remains set and the bean stays disconnected.
	 *   
	 * @param newPortValue the new port value to use.
	 * @throws CompoundException
	 */
	@Override
	public void setPort(int newPortValue) throws CompoundException {
		synchronized (this) {
			logger.debug("PingBean.setHost() - newPortValue: " + newPortValue);
			// Any port number is accepted unchecked, including zero and negatives; only a change
			// triggers a reconnect.
			if (newPortValue != port) {
				int oldPort = port;
				boolean wasConnected = pingableClient != null;
				disconnect();
				// assign new port since now disconnected
				port = newPortValue;
				try {
					if (wasConnected) {
						connect();
					} // otherwise leave disconnected and don't try to connect
				} finally {
					propertyChangeListeners.firePropertyChange("port",
							new Integer(oldPort), new Integer(port));
				}
			}
		}
	}

	/**
	 * Getter for the processName property.
	 * @see com.raldemex.net.beans.interfaces.PingClientInterface#getProcessName()
	 */
	@Override
	public String getProcessName() {
		return processName;
	}
	/**
	 * Setter for the processName (the process name reported to the logs).<br><br>
	 * 
	 * If the bean is already connected then it will disconnect and re-connect.
	 * If the new connection fails then the new processName remains set and the bean stays disconnected.
	 *   
	 * @param newProcessName the new process name to use.
	 * @throws CompoundException
	 */
	@Override
	public void setProcessName(String newProcessName) throws CompoundException {
		synchronized (this) {
			logger.debug("AbstractEngineClientBean.setProcessName() - newProcessName: "
					+ newProcessName);
			// Same null-safe comparison as setHost; a changed process name always forces a
			// reconnect when connected.
			if (processName == null && newProcessName != null
					|| processName != null
					&& !processName.equals(newProcessName)) {
				String oldProcessName = processName;
				boolean wasConnected = pingableClient != null;
				disconnect();
				// assign new process name since now disconnected
				processName = newProcessName;
				try {
					if (wasConnected) {
						connect();
					} // otherwise leave disconnected and don't try to connect
				} finally {
					propertyChangeListeners.firePropertyChange("processName",
							oldProcessName, processName);
				}
			}
		}
	}

	/**
	 * Test to see if the bean has a connection to the server.
	 * (Does not accurately represent the connection state if the connectionPollingThread
	 * is currently stopped).
	 * 
	 * @return true if the bean is successfully connected to a server
	 */
	@Override
	public boolean isBeanConnected() {
		return getBeanConnected();
	}

	@Override
	public boolean getBeanConnected() {
		return beanConnected;
	}

	private void setBeanConnected(boolean newBeanConnectedValue) {
		synchronized (this) {
			if (newBeanConnectedValue != beanConnected) {
				// Boxed values are passed so firePropertyChange can compare them and skip the
				// event when they are equal.
				Boolean oldBeanConnected = (beanConnected ? Boolean.TRUE : Boolean.FALSE);
				beanConnected = newBeanConnectedValue;
				logger.debug("PingBean.setBeanConnected() - new value for beanConnected property is " + beanConnected);
				// While shutting down, the state still changes but listeners are not told.
				if (!shuttingDown) {
					propertyChangeListeners.firePropertyChange("beanConnected",
							oldBeanConnected, (beanConnected ? Boolean.TRUE
									: Boolean.FALSE));
				}
			}
		}
	}

	/**
	 * Test to see if the internal connection-testing thread is currently running.
	 * 
	 * @return true if the internal connection-testing thread is currently running.
	 */
	public boolean isPolling() {
		// Becomes null only in disconnect(), so this reads true even after the thread has stopped
		// itself on shutdown.
		return connectionPollingThread != null; 
	}

	/**
	 * Getter for the connectionPollingInterval property.
	 * 
	 * @see com.raldemex.net.beans.interfaces.PingClientInterface#getConnectionPollingInterval()
	 */
	@Override
	public int getConnectionPollingInterval() {
		return connectionPollingInterval;
	}
	
	/**
	 * Setter for the connectionPollingInterval property.
	 * A negative value resets the interval to 500 milliseconds.
	 * 
	 * @param milliseconds the new polling interval to use (in milliseconds).
	 */
	@Override
	public void setConnectionPollingInterval(int milliseconds) {
		int oldInterval = connectionPollingInterval;
		// Zero is accepted and makes the polling loop run without pausing; only negatives fall
		// back to 500.
		if (milliseconds >= 0) {
			connectionPollingInterval = milliseconds;
		} else {
			connectionPollingInterval = 500;
		}
		
		if (oldInterval != connectionPollingInterval) {

			// pass the new interval on to a running polling thread
			synchronized(this) {
				// The thread holds its own copy of the interval, so it must be updated here; a
				// thread started later takes the new value from connect().
				if (connectionPollingThread != null) {
					connectionPollingThread.setInterval(connectionPollingInterval);
				}
			}
			
			//fire the property change
			propertyChangeListeners.firePropertyChange(
					"connectionPollingInterval",
					new Integer(oldInterval),  // old
					new Integer(connectionPollingInterval));    // new
		} 
	}
	
/* -------------------------- property change support ------------------------ */

	@Override
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
			propertyChangeListeners.removePropertyChangeListener(listener);
	}

	@Override
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
			propertyChangeListeners.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		
		propertyChangeListeners.removePropertyChangeListener(propertyName, listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		propertyChangeListeners.addPropertyChangeListener(propertyName, listener);
	}

/* -------------------------- Inner Class ConnectionPollingThread ----------------------------- */
	
	/**
	 * This class tests the connection to the server at regular intervals
	 * and sets the state of the outer class's {@link PingBean#beanConnected} attribute.
	 */
	class ConnectionPollingThread extends Thread {
		
		private boolean done = false;
		private PingableClient pingableClient = null;
		private int interval = 0;
		// start()'d from outer.connect()
		// polling interval is set by: outer.setConnectionPollingInterval()
		public ConnectionPollingThread(PingableClient server, int polling_interval) {
			super("PingBean$ConnectionPollingThread");
			
			pingableClient = server;
			interval = polling_interval;
			
			try {
				setDaemon(true);		// thread is now a daemon but must be set before it starts.
			} catch (IllegalThreadStateException itse) {
				// already started
				logger.warn("PingBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (it is already started");
			} catch (SecurityException se) {
				// security context disallows
				logger.warn("PingBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (security constraint violation)");
			}
		}

		@Override
		public void run() {
			logger.debug("PingBean$ConnectionPollingThread.run() - polling loop now starting...");
			// done is not volatile; finish() sets it under the outer lock, and the loop reads it
			// after that lock is released, which makes the change visible.
			while (!done) {
				try {
					// This loop does the basic pinging.
					synchronized (PingBean.this) {
						if (pingableClient != null) {
							try {
								// Any Throwable counts as a lost connection, but the client stays
								// in place, so polling keeps retrying and a later success sets
								// connected again.
								pingableClient.ping();
								setBeanConnected(true);
								
							} catch (Throwable t) {
								logger.warn("PingBean$ConnectionPollingThread.run() - Lost connection to server.");
								setBeanConnected(false);
							}
						} else {	
							logger.debug("PingBean$ConnectionPollingThread.run() - no Pingable interface available.");
						}
						// The check runs after a ping, so a shutdown still gets one last status
						// update; continue then skips the sleep and ends the loop.
						if (shuttingDown) {
							done = true;
							continue;
						}
					}
				} catch (Throwable t) {
					logger.warn("PingBean$ConnectionPollingThread.run() - Error while getting status");
					logger.debug("", t);
				}
				try {
					// Sleeping happens outside the lock so the bean's synchronized methods are not
					// blocked between pings.
					sleep(interval);
				} catch (InterruptedException e) {
					// Awoken early (by disconnect())
				}
			} // while
			logger.debug("PingBean$ConnectionPollingThread.run() - polling loop complete.");
		}

		public void setInterval(int milliseconds) {
			interval = milliseconds;
		}
		
		public void setServer(PingableClient server) {
			pingableClient = server;
		}

		public void finish() {
			logger.debug("PingBean$ConnectionPollingThread.finish()");
			done = true;
			// Clearing the client stops any further ping, even if one more pass of the loop runs
			// before done is seen.
			setServer(null);
		}
		
	}

}
