package com.raldemex.engine;

import com.raldemex.EngineException;
import com.raldemex.InterruptedEngineException;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;

/** 
 * This interface provides the primary control functionality for the event correlator. 
 * Through its methods you can inject event types, monitor scripts and EPLs, send and listen for events and obtain status information.
 */
public interface EngineManagement extends EventConsumer {
    /** 
     * You should call this method when you have finished sending commands to the
     * correlator. This method will disconnect the connection to the correlator
     * and release the resources held.
     * 
     * @throws EngineException if not connected
     */
    public void disconnect() throws EngineException;
    

    /** 
     * Inject a monitor script into the engine. 
     * @param msb A monitor script builder
     * @return The id(s) of the monitor script injected
     * @exception EngineException General exception thrown by EngineManagement
     */
    public String[] injectMonitorScript(MonitorScript msb) throws EngineException;
    
    /** 
     * Inject a monitor script into the engine under the specified name. 
     * @param msb A monitor script builder
     * @param name The name to give the monitor script 
     * @return The id(s) of the monitor script injected
     * @exception EngineException General exception thrown by EngineManagement
     */
    public String[] injectMonitorScript(MonitorScript msb, String name) throws EngineException;
    
    /** 
     * Deletes all running monitor scripts/event types/event type subscriptions etc., whose names match the specified regular expression.
     * @param name A regular expression  
     * @exception EngineException General exception thrown by EngineManagement
     * @see java.util.regex.Pattern
     */
    public void deleteName(String name) throws EngineException;

    /** 
     * Similar to <b>deleteName</b>, but forces the deletion. 
     * @param name A regular expression  
     * @exception EngineException General exception thrown by EngineManagement
     * @see java.util.regex.Pattern
     */
    public void forceDeleteName(String name) throws EngineException;

    /**
     * Kill the running monitor script(s) specified by name.
     * @param name The name of a monitor script 
     * @exception EngineException General exception thrown by EngineManagement
     */
    public void killName(String name) throws EngineException;
    
    /**
     * Kill all running monitor scripts and event subscriptions in the event correlator.
     * @exception EngineException If not connected to an Engine
     */
    public void deleteAll() throws EngineException;

    /**
     * Inject Java event definitions into the engine.
     * @param jarBytes the byte array for the jar file to inject
     * @exception EngineException If not connected to an Engine
     * @return The names that were injected
     */
    public String[] injectJava(byte[] jarBytes) throws EngineException;
    
    /** 
     * Inject an EPL application into a running correlator instance.
     * @param cdpBytes The byte array for the cdp
     * @param path Path of the .cdp file 
     * @return The id(s) of what was injected
     * @exception EngineException General exception thrown by EngineManagement
     */
    public String[] injectCDP(byte[] cdpBytes, String path) throws EngineException;
    
    /**
     * Get statistics on the engine
     * @return info
     * @throws EngineException
     */
    public EngineStatus getStatus() throws EngineException;

    /**
     * Inspect all the monitors, event types, timers, contexts, receivers etc. in the engine.
     * @return info
     * @exception EngineException General exception thrown by EngineManagement
     */
    public EngineInfo inspectEngine() throws EngineException;
        
    /**
     * Verify that connection to the correlator is still open.
     * @exception EngineException If not connected to an Engine
     */
    public void ping() throws EngineException;

    /**
     * Returns <PRE>true</PRE> if connected to an engine.
     * @return <PRE>true</PRE> if and only if the connection is still open
     * @exception com.raldemex.InterruptedEngineException If there is any problem checking for the connection
     */
    public boolean isConnected() throws InterruptedEngineException;

    /**
     * Connects an event-consuming client to a correlator to receive the
     * indicated channels. An {@link EventSupplier} object is returned which is
     * used to access the connection.
     * @param ec listener for events
     * @param channels the names of the channels to connect
     * @return an EventSupplier object.
     * @exception EngineException The base class exception
     */
    public EventSupplier connectEventConsumer(EventConsumer ec, String[] channels) throws EngineException;
    
    /**
     * Connects an event-consuming client to a correlator to receive the
     * indicated channels. An {@link EventSupplier} object is returned which is
     * used to access the connection.
     * @param ec listener for events
     * @param channels the names of the channels to connect
     * @param disconnectIfSlow If true, disconnect if i/o thread falls behind.
     * @return an EventSupplier object.
     * @exception EngineException The base class exception
     */
    public EventSupplier connectEventConsumer(EventConsumer ec, String[] channels, boolean disconnectIfSlow) throws EngineException;

    /**
     * Connects EngineManagement to a correlator to receive the indicated channels.
     * @param correlator correlator (proxy) to receive events
     * @param channels the names of the channels to connect
     * @exception EngineException The base class exception
     * @see EngineManagement#connectEventConsumer
     * @see EngineManagement#detachAsEventConsumerFrom
     */
    public void attachAsEventConsumerTo(EngineManagement correlator, java.lang.String[] channels) throws EngineException;
    
    /**
     * Disconnects EngineManagement from a correlator, removing the indicated channels.
     * @param correlator correlator (proxy) to receive events
     * @param channels the names of the channels to disconnect
     * @see EngineManagement#connectEventConsumer
     * @exception EngineException The base class exception 
     * @see EngineManagement#attachAsEventConsumerTo
     */
    public void detachAsEventConsumerFrom(EngineManagement correlator, java.lang.String[] channels) throws EngineException;
    
    /**
     * Disconnects EngineManagement from a correlator, removing the indicated channels.
     * @param correlator correlator (proxy) to receive events
     * @param channels the names of the channels to disconnect
     * @param mode Legacy or parallel
     * @see EngineManagement#connectEventConsumer
     * @exception EngineException The base class exception 
     * @see EngineManagement#attachAsEventConsumerTo
     */
    public void detachAsEventConsumerFrom(EngineManagement correlator, java.lang.String[] channels, ConnectMode mode) throws EngineException;
    
    /**
     * Connects EngineManagement to a correlator to receive the indicated channels.
     * @param correlator correlator (proxy) to receive events
     * @param channels the names of the channels to connect
     * @param disconnectIfSlow If true, disconnect if i/o thread falls behind.
     * @exception EngineException The base class exception
     * @see EngineManagement#connectEventConsumer
     * @see EngineManagement#detachAsEventConsumerFrom
     */
    public void attachAsEventConsumerTo(EngineManagement correlator, java.lang.String[] channels, boolean disconnectIfSlow) throws EngineException;
    
    /**
     * Connects EngineManagement to a correlator to receive the indicated channels.
     * @param correlator correlator (proxy) to receive events
     * @param channels the names of the channels to connect
     * @param disconnectIfSlow If true, disconnect if i/o thread falls behind.
     * @param mode Legacy or parallel
     * @exception EngineException The base class exception
     * @see EngineManagement#connectEventConsumer
     * @see EngineManagement#detachAsEventConsumerFrom
     */
    public void attachAsEventConsumerTo(EngineManagement correlator, java.lang.String[] channels, boolean disconnectIfSlow, ConnectMode mode) throws EngineException;
    
    /**
     * Connects EngineManagement to a remote correlator to receive events. The supplied channels will be subscribed to on the correlator and 
     * any events on them will be sent to the local correlator.
     * @param host Name or IP address of the remote correlator to receive events
     * @param port The port
     * @param channels the names of the channels to connect
     * @exception EngineException The base class exception 
     * @see EngineManagement#detachAsEventConsumerFrom(String, int, String[])
     */
    public void attachAsEventConsumerTo(String host, int port, java.lang.String[] channels) throws EngineException;

	/**
     * Connects EngineManagement to a remote correlator to receive events. The supplied channels will be subscribed to on the correlator and 
     * any events on them will be sent to the local correlator.
     * @param host Name or IP address of the remote correlator to receive events
     * @param port The port
     * @param channels the names of the channels to connect
     * @param disconnectIfSlow If true, disconnect if i/o thread falls behind.
     * @exception EngineException The base class exception 
     * @see EngineManagement#detachAsEventConsumerFrom(String, int, String[])
     */
    public void attachAsEventConsumerTo(String host, int port, java.lang.String[] channels, boolean disconnectIfSlow) throws EngineException;
	
	/**
     * Connects EngineManagement to a remote correlator to receive events. The supplied channels will be subscribed to on the correlator and 
     * any events on them will be sent to the local correlator.
     * @param host Name or IP address of the remote correlator to receive events
     * @param port The port
     * @param channels the names of the channels to connect
     * @param disconnectIfSlow If true, disconnect if i/o thread falls behind.
     * @param mode Legacy or parallel
     * @exception EngineException The base class exception 
     * @see EngineManagement#detachAsEventConsumerFrom(String, int, String[])
     */
    public void attachAsEventConsumerTo(String host, int port, java.lang.String[] channels, boolean disconnectIfSlow, ConnectMode mode) throws EngineException;

    /**
     * Disconnects EngineManagement from a remote correlator, removing the indicated channels.
     * @param host Name or IP address of the remote correlator to receive events
     * @param port The port
     * @param channels the names of the channels to disconnect
     * @exception EngineException The base class exception
     * @see EngineManagement#attachAsEventConsumerTo(String, int, String[])
     */
    public abstract void detachAsEventConsumerFrom(String host, int port, java.lang.String[] channels) throws EngineException;
    
    
    /**
     * Disconnects EngineManagement from a remote correlator, removing the indicated channels.
     * @param host Name or IP address of the remote correlator to receive events
     * @param port The port
     * @param channels the names of the channels to disconnect
     * @param mode Legacy or parallel
     * @exception EngineException The base class exception
     * @see EngineManagement#attachAsEventConsumerTo(String, int, String[])
     */
    public abstract void detachAsEventConsumerFrom(String host, int port, java.lang.String[] channels, ConnectMode mode) throws EngineException;
    

    /**
     * Configure the engine's persistent connections for receiving events from remote engines.
     * @param connections The connection(s)
     * @throws EngineException General exception thrown by EngineManagement
     */
    void setPersistentReceiveConnections(EngineConnection... connections) throws EngineException;
    
    /**
     * @return the engine version number
     * @throws EngineException
     */
    public String getEngineVersion() throws EngineException;

    // redeclared from EventConsumer
    @Override
    public void sendEvents(Event[] events) throws EngineException;
	
	/** 
	 * Send events to the correlator without batching.
	 * @exception EngineException If there is an error sending the event
	 */
	public void sendEventsNoBatching(Event[]events) throws EngineException;
    
    /** Wait until all sent events have been processed by the correlator.
     * @exception EngineException If there was an error flushing the event buffer
     * @exception InterruptedException If the computing thread was interrupted
     */
    public void flushEvents() throws EngineException, java.lang.InterruptedException;
    
	/**
	 * Gets the remote physical component id, that can be used to distinguish between 
	 * multiple EngineManagement connection to the same engine.
	 */
	public long getRemotePhysicalComponentID();
}
