package com.raldemex.net.beans;

import com.raldemex.net.beans.interfaces.PingClientInterface;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.interfaces.GenericComponentManagementFactory;
import com.raldemex.util.CompoundException;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class AbstractGenericComponentManagementBean implements PingClientInterface {

    protected static final Logger logger = Logger.getLogger(AbstractGenericComponentManagementBean.class);
    
    //default port that the generic component management interface is available on
    public static final int DEFAULT_PORT = GenericComponentManagementFactory.DEFAULT_PORT;
    //default verbose mode
    private static final boolean DEFAULT_VERBOSE = false;
    //default hostname to connect to
    protected static String s_host = DEFAULT_HOST;
    //default port number to connect to
    protected static int s_port = AbstractGenericComponentManagementBean.DEFAULT_PORT;
    //default name for the process acting as a client
    protected static String s_processName  = DEFAULT_PROCESS_NAME;

    //flag to control whether or not verbose output is generated
    protected static boolean s_verbose = DEFAULT_VERBOSE;    
   
    protected static final String STDIN = "-"; 
    
    // default values for instance variables
    protected volatile String host = DEFAULT_HOST;
    protected volatile int port = DEFAULT_PORT;
    protected volatile String processName = DEFAULT_PROCESS_NAME;

    // connection used to talk to the server
    private volatile GenericComponentManagement management = null;
    // status of the bean
    private volatile boolean beanConnected = false;

    // allow event firing for property value changes
    protected final transient PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(this);

    // thread used for polling the target server
    private transient ConnectionPollingThread connectionPollingThread = null;
    
    //default interval between checks of the status of the connection (ms)
    private volatile int connectionPollingInterval  = 500;

    protected volatile boolean verbose = DEFAULT_VERBOSE;
    // set when disposing resources at the end of a run
    private volatile boolean shuttingDown = false;

    /**
     * Create an AbstractGenericComponentManagementBean with all properties at their default values.
     */
    public AbstractGenericComponentManagementBean() {
        logger.debug("AbstractGenericComponentManagementBean.<init>() " +
                "- Initialising properties to defaults.");
        host = DEFAULT_HOST;
        port = DEFAULT_PORT;
        processName = DEFAULT_PROCESS_NAME;
        verbose = DEFAULT_VERBOSE;
        
        beanConnected = false;        
    }

    /**
     * Creates an AbstractGenericComponentManagementBean and connects to the host 
     * using the values passed as parameters.  
     *
     * @param socket_hostname the hostname of the agent
     * @param socket_port the port the agent is listening on
     * @param processName the name of the client process
     * @throws GenericComponentManagementException if the application fails to connect
     * to the agent.
     */
    public AbstractGenericComponentManagementBean(String socket_hostname, int socket_port, String processName)
    throws GenericComponentManagementException {
        this();

        logger.debug("AbstractGenericComponentManagementBean.AbstractGenericComponentManagementBean(String, int) " +
                "- setting properties to those passed as params...");
        host = socket_hostname;
        port = socket_port;
        this.processName = processName;
        logger.debug("AbstractGenericComponentManagementBean.AbstractGenericComponentManagementBean(String, int) " +
                "- calling connect()...");
        connect();
    }

    /**
     * Get a reference to the active GenericComponentManagement proxy - which may involve
     * trying to (re)connect to the server.
     * 
     * @return  a reference to the active connected GenericComponentManagement proxy.
     * @throws GenericComponentManagementException if the connection fails
     */
    protected GenericComponentManagement getManagement() throws GenericComponentManagementException {
        // The field is read once into a local so the null check and the return see the same value
        // even if disconnect() clears it concurrently; the fast path takes no lock.
        GenericComponentManagement result = management;
        if (result != null) {
            return result;
        }
        // Re-checking under the lock means only one caller runs connect() when several find no
        // interface at once; connect() itself throws if one is already installed.
        synchronized (this) {
            result = management;
            if (result != null) {
                return result;
            }
            logger.debug("AbstractGenericComponentManagementBean.getManagement() - No GenericComponentManagement interface - calling connect()...");
            // this might also throw trying to connect, which is what we want
            connect(); 
            // Still holds the lock, so this is the interface connect() just installed; if
            // connect() failed it threw and this line is not reached.
            return management;
        }
    }

    /**
     * Creates the GenericComponentManagement interface for the current host and port,
     * pings it, installs it and starts the connection polling thread.
     * 
     * @throws GenericComponentManagementException if already connected, or if the
     * interface cannot be created or fails to respond.
     */
    protected synchronized void connect() throws GenericComponentManagementException {
        // Callers must disconnect() first; reconnecting over a live interface would leave the old
        // polling thread running against it.
        if (this.management != null) {
            logger.warn("AbstractGenericComponentManagementBean.connect() - Already connected.  Throwing exception.");
            throw new GenericComponentManagementException("Must explicitly disconnect exisiting connection before attempting to reconnect.");
        }
        logger.debug("AbstractGenericComponentManagementBean.connect() - Adding shutdown hook.");

        try {
            // The interface is only held in a local until ping() succeeds, so a failed ping leaves
            // management null and no polling thread started.
            GenericComponentManagement management = GenericComponentManagementFactory.createGenericComponentManagement(
                    this.host, this.port);

            // Now test it
            management.ping();

            // Install it
            this.management = management;
            // and set up the connection polling thread
            connectionPollingThread = new ConnectionPollingThread(management, connectionPollingInterval);
            // The thread syncs on this bean each iteration, so it cannot ping until connect()
            // releases the lock.
            connectionPollingThread.start();
            
            // Fire the setBeanConnected to true event
            setBeanConnected(true);

        } catch (GenericComponentManagementException ee) {
            logger.warn("AbstractGenericComponentManagementBean.connect() - Failed to create GenericComponentManagement interface.");
            logger.warn(ee.toString());
            // Rethrown after logging so getManagement() and the property setters see the failure.
            throw ee;
        }
    }    

    /**
     * Mechanism to force a client to connect to the server straight away. This is
     * provided to allow clients to wait for a connection to be established without
     * having to implement their own connection monitoring.
     * @throws CompoundException if anything goes wrong during the connection
     */
    @Override
    public void connectNow() throws CompoundException {
        logger.debug("AbstractGenericComponentManagementBean.connectNow() - " +
               "forcing connection attempt by calling pingServer()...");
        try {
            // pingServer() goes through getManagement(), which connects if there is no interface
            // yet, so a successful ping means the bean is connected.
            pingServer();
        } catch (CompoundException ce) {
            logger.warn("AbstractGenericComponentManagementBean.connectNow() " +
                   "- Failed to connect. Re-throwing exception.");
            throw ce;
        }
        logger.debug("AbstractGenericComponentManagementBean.connectNow() - complete.  " +
               "The bean should now be connected.");
    }

    /**
     * Disconnect, logging rather than propagating any error.
     */
    @Override
    public void dispose() {
        try {
            // Any failure is logged only, so dispose() is usable from cleanup code that must not
            // throw.
            disconnect();
        } catch (Exception e) {
            logger.error("An error occurred during disconnection: ", e);
        }
    }
    
    /**
     * Disconnect from the server and stop the connection polling thread.
     */
    @Override
    public synchronized void disconnect() throws GenericComponentManagementException {
        // Does nothing when there is no interface, so calling it twice or before connect() is
        // harmless.
        if (management != null) {
            logger.debug("AbstractGenericComponentManagementBean.disconnect() - entering synchronized block...");
            synchronized (this) {
                logger.debug("AbstractGenericComponentManagementBean.disconnect() - removing reference to GenericComponentManagement object.");
                // Cleared before stopping the thread so getManagement() callers arriving after
                // this start a fresh connect() rather than reuse the old interface.
                management = null;
                // finish() sets done and drops the thread's own reference; interrupt() then wakes
                // it from sleep so it exits without waiting out the interval.
                connectionPollingThread.finish();
                connectionPollingThread.interrupt();
                connectionPollingThread = null;
                // Fires beanConnected=false unless the bean is shutting down.
                setBeanConnected(false);
            }
            logger.debug("AbstractGenericComponentManagementBean.disconnect() - Removing shutdown hook.");
        }
    }

    /**
     * Release resources when the process shuts down. Called from the shutdown
     * hook thread and from finalize().
     */
    abstract protected void shutdownHookDelegate();
    
    /**
     * The flag is only read once in run(); enableShortCircuit() must be called before the hook
     * starts to have any effect.
     */
    class ShutdownHookThread extends Thread {
        
        private boolean shortCircuit = false;
        /**
         * Creates the shutdown hook thread.
         **/
        public ShutdownHookThread() {
            super("AbstractGenericComponentManagementBean$ShutdownHookThread");
        }
        
        /**
         * Disables the shutdown hook so that it will not execute
         * any actions during shutdown.
         **/
        synchronized public void enableShortCircuit() {
            shortCircuit = true;
        }

        @Override
        public void run() {
            logger.debug("AbstractGenericComponentManagementBean$ShutdownHookThread - " +
                "inside shutdownhook thread.");
            
            if (shortCircuit) {
                logger.debug("AbstractGenericComponentManagementBean$ShutdownHookThread - " +
                        "shortCircuit flag is set so returning from " +
                            "run() method with no actions completed.");
                return;
            }            
            
            // Setting the flag under the bean's lock means the polling thread, which checks it
            // under the same lock, sees it on its next iteration and stops.
            synchronized (AbstractGenericComponentManagementBean.this) {
                shuttingDown = true;
            }
            
            logger.debug("AbstractGenericComponentManagementBean$ShutdownHookThread - " +
                "calling shutdownHookDelegate()");
            shutdownHookDelegate();
       }
    }
    

    /**
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        logger.debug("AbstractGenericComponentManagementBean.finalize() - Entered.");
        // shutdownHookDelegate() may run twice, from the hook and from finalization, so
        // implementations must tolerate repeat calls.
        shutdownHookDelegate();
    }

    /**
     * Ping the interface.
     *
     * @throws CompoundException if the ping fails.
     */
    @Override
    public void pingServer() throws CompoundException {
        // Once shutting down, pings are refused rather than triggering a new connect() through
        // getManagement().
        if (shuttingDown) {
            String msg = "AbstractGenericComponentManagementBean.pingServer() - " +
                "In process of shutting down. Aborting ping.";
            logger.warn(msg);
            throw new GenericComponentManagementException(msg);
        }
        
        // May connect as a side effect and throws if that fails.
        GenericComponentManagement management = getManagement();
        
        try {
            management.ping();
        } catch (GenericComponentManagementException se) {
            logger.info("AbstractGenericComponentManagementBean.pingServer() - Caught a GenericComponentManagementException while pinging the agent.");
            logger.debug("",se);
            throw se;
        }
    }   

    /**
     * Get the host property.
     * @return the host.
     */
    @Override
    public String getHost() {
        return host;
    }

    /**
     * Set the host property, and fire the new value of the host property.
     * @param newHostValue the new host.
     */
    @Override
    public void setHost(String newHostValue) throws GenericComponentManagementException {
        synchronized (this) {
            logger.debug("AbstractGenericComponentManagementBean.setHost() - newHostValue: " + newHostValue);
            // Null-safe inequality: a change from null to a value, or from a value to anything
            // different (including null), counts as a change.
            if ((host == null && newHostValue != null) ||
                    (host != null && !host.equals(newHostValue))) {
                String oldHost = host;
                // Captured before disconnect() clears management, so only a bean that was
                // connected is reconnected to the new host.
                boolean wasConnected = management != null;
                disconnect();
                host = newHostValue;
                try {
                    if (wasConnected) {
                        connect();
                    }
                } finally {
                    // In finally so listeners hear of the new host even when reconnecting to it
                    // throws.
                    propertyChangeListeners.firePropertyChange("host",
                                               oldHost, host);
                }
            }
        }
        
    }

    /**
     * Get the port property.
     * @return the port.
     */
    @Override
    public int getPort() {
        return port;
    }

    /**
     * Set the port property, and fire the new value of the port property.
     * @param newPortValue the new port.
     */
    @Override
    public void setPort(int newPortValue) throws GenericComponentManagementException {
        synchronized (this) {
            // This log line names setHost although it is in setPort.
            logger.debug("AbstractGenericComponentManagementBean.setHost() - newPortValue: "+ newPortValue);
            if (newPortValue != port){
                int oldPort = port;
                // Reconnects only if connected beforehand; the new port is used by the next
                // connect().
                boolean wasConnected = management != null;
                disconnect();
                port = newPortValue;
                try {
                    if (wasConnected) {
                        connect();
                    }
                } finally {
                    // Fired even if the reconnect throws, so listeners see the stored port.
                    propertyChangeListeners.firePropertyChange("port",
                                               new Integer(oldPort),
                                               new Integer(port));
                }
            }
        }
    }
    
    /**
     * Get the processName property.
     * @return the processName.
     */
    @Override
    public String getProcessName() {
        return processName;
    }
    
    /**
     * Set the processName property and fire the new value of the property
     * @param newProcessName the new process name
     */
    @Override
    public void setProcessName(String newProcessName) throws GenericComponentManagementException {
        synchronized (this) {
            logger.debug("AbstractGenericComponentManagementBean.setProcessName() - newProcessName: " + newProcessName);
            // Same null-safe change test as setHost; the bean is reconnected when the name changes
            // while connected.
            if ((processName == null && newProcessName != null) ||
                    (processName != null && !processName.equals(newProcessName))) {
                String oldProcessName = processName;
                boolean wasConnected = management != null;
                disconnect();
                processName = newProcessName;
                try {
                    if (wasConnected) {
                        connect();
                    }
                } finally {
                    propertyChangeListeners.firePropertyChange("processName",
                                               oldProcessName, processName);
                }
            }
        }
    }
    
    /**
     * Get the status of the bean - whether or not it is currently
     * communicating with the server.
     * @return the status of the bean.
     */
    @Override
    public boolean isBeanConnected() {
        return getBeanConnected();
    }

    /**
     * Get the status of the bean - whether or not it is currently
     * communicating with the server.
     * @return the status of the bean.
     */
    @Override
    public boolean getBeanConnected() {
        return beanConnected;
    }

    /**
     * Set the status of the bean and fire the new value of the status.
     * @param newBeanConnectedValue the new bean status.
     */
    private void setBeanConnected(boolean newBeanConnectedValue) {
        synchronized (this) {
            // Only a real change fires an event, so the polling thread calling this every interval
            // with the same value fires nothing.
            if (newBeanConnectedValue != beanConnected) {
                Boolean oldBeanConnected = beanConnected ? Boolean.TRUE : Boolean.FALSE;
                beanConnected = newBeanConnectedValue;
                logger.debug("AbstractGenericComponentManagementBean.setBeanConnected() - new value for beanConnected property is " + beanConnected);
                // Don't fire the event while shutting down.
                if (!shuttingDown) {
                    propertyChangeListeners.firePropertyChange("beanConnected",
                            oldBeanConnected, beanConnected ? Boolean.TRUE : Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Get the frequency of polling events, in milliseconds.
     * @return The frequency of polling events, in milliseconds.
     */
    @Override
    public int getConnectionPollingInterval() {
        return connectionPollingInterval;
    }

    /**
     * Set the frequency of polling events and fire the new value of this property.
     * A negative value resets the interval to the default of 500 milliseconds.
     *
     * @param milliseconds the new polling interval.
     */
    @Override
    public void setConnectionPollingInterval(int milliseconds) {
        int oldInterval = connectionPollingInterval;
        // Zero is accepted, which makes the polling thread ping without pause; a negative value
        // becomes 500 ms.
        if(milliseconds >=0){this.connectionPollingInterval = milliseconds;}
        else{this.connectionPollingInterval = 500;}
        if (oldInterval != connectionPollingInterval) {
            // The thread reference is read under the lock since connect() and disconnect() replace
            // it; the new interval takes effect after the current sleep ends.
            synchronized (this) {
                if (connectionPollingThread != null) {
                    connectionPollingThread.setInterval(connectionPollingInterval);
                }
            }
            propertyChangeListeners.firePropertyChange("connectionPollingInterval",
                                       new Integer(oldInterval),
                                       new Integer(connectionPollingInterval));
        }
    }

    /**
     * Get the value of the verbose property.
     * @return the verbose property.
     */
    public boolean getVerbose() {
        return verbose;
    }

    /**
     * Set the verbose property and fire the new value of the property
     * @param newVerboseValue the new value for the verbose property
     */
    public void setVerbose(boolean newVerboseValue) {
        if (newVerboseValue != verbose) {
            Boolean oldVerbose = verbose ? Boolean.TRUE : Boolean.FALSE;
            verbose = newVerboseValue;
            logger.debug("AbstractGenericComponentManagementBean.setVerbose() - new value for verbose property is " + verbose);
            propertyChangeListeners.firePropertyChange("verbose",
                    oldVerbose, verbose ? Boolean.TRUE : Boolean.FALSE);
        }
    }


     /**
     * Remove listener for changes in any bound property.
     * @param listener The listener to remove.
     */
    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListeners.removePropertyChangeListener(listener);
    }

    /**
     * Add listener for changes in any bound property.
     * @param listener The listener to add.
     */
    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListeners.addPropertyChangeListener(listener);
    }

    /**
     * Remove listener for changes in one property.
     * @param propertyName The property to remove the listener from.
     * @param listener The listener to remove.
     */
    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeListeners.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Add listener for changes in one property.
     * @param propertyName The property to add the listener to.
     * @param listener The listener to add.
     */
    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeListeners.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Polls the management interface to detect a lost connection, which
     * wouldn't otherwise be noticed until a command failed. Each iteration
     * pings the server and updates the beanConnected property accordingly.
     */
    class ConnectionPollingThread extends Thread {
        /**
         * Volatile because finish() sets it from another thread while run() loops on it.
         */
        private volatile boolean done = false;
        private GenericComponentManagement management = null;
        private int interval = 0;
        public ConnectionPollingThread(GenericComponentManagement server, int polling_interval) {
            // Host and port are read at construction, so the name keeps the values in use when
            // connect() created it.
            super("AbstractGenericComponentManagementBean$ConnectionPollingThread for " + host + ":" + port);
            this.management = server;
            this.interval = polling_interval;
            try {
                // Daemon so the thread does not keep the JVM alive after the application ends.
                setDaemon(true);
            } catch (java.lang.IllegalThreadStateException itse) {
                logger.warn("AbstractGenericComponentManagementBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (it is already started");
            } catch (java.lang.SecurityException se) {
                logger.warn("AbstractGenericComponentManagementBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (security constraint violation)");
            }
        }

        @Override
        public void run() {
            logger.debug("AbstractGenericComponentManagementBean$ConnectionPollingThread.run() - polling loop now starting...");
            while (!done) {
                try {
                    // The bean's lock is held across the ping, so property setters and
                    // disconnect() wait for one ping to finish.
                    synchronized (AbstractGenericComponentManagementBean.this) {
                        // finish() sets this to null, so a thread stopped mid-sleep does one more
                        // pass that only logs.
                        if (management != null) {
                            try {
                                management.ping();
                                setBeanConnected(true);
                            } catch (Exception t) {
                                logger.error("AbstractGenericComponentManagementBean$ConnectionPollingThread.run() - Lost connection to agent.");
                                setBeanConnected(false);
                            }                            
                        } else {
                            logger.debug("AbstractGenericComponentManagementBean$ConnectionPollingThread.run() - no GenericComponentManagement interface available.");
                        }

                        // stop without sleeping.  This will hold the lock so
                        // it is safe to use values of shuttingDown flag.
                        if (shuttingDown) {
                            done = true;
                            // continue re-tests done and leaves the loop without sleeping.
                            continue;
                        }
                    }
                } catch (Exception t) {
                    logger.warn("AbstractGenericComponentManagementBean$ConnectionPollingThread.run() - Error while getting status");
                    logger.debug("",t);
                }
                try {
                    // An interrupt only cuts the sleep short; the loop then re-checks done.
                    sleep(interval);
                } catch (InterruptedException ie) {}
            }
            logger.debug("AbstractGenericComponentManagementBean$ConnectionPollingThread.run() - polling loop complete.");
        }

        /**
         * Set the frequency of polling events.
         *
         * @param milliseconds the new polling interval.
         */
        public void setInterval(int milliseconds) {
            interval = milliseconds;
        }

        public void setAgent(GenericComponentManagement server) {
            this.management = server;
        }

        /**
         * Stop polling and drop the reference to the management interface.
         */
        public void finish() {
            logger.debug("AbstractGenericComponentManagementBean$ConnectionPollingThread.finish()");
            this.done = true;
            setAgent(null);
        }
    }
    

}
