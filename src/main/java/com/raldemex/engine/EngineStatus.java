package com.raldemex.engine;

import java.util.Map;

/** 
 * A bag of values representing statistics from the event correlator.
 */
public interface EngineStatus {
    /**
     * Time since correlator started
     * @return the uptime
     */
    long getUptime();

    /**
     * Number of events received from external sources
     * @return The number of events received
     */
    long getNumReceived();

    /**
     * Number of received events that have been processed
     * @return The number of events processed
     */
    long getNumProcessed();

    /**
     * Number of received events that were fast tracked
     * @return the number of events fast tracked
     */
    long getNumFastTracked();

    /**
        * Number of output events created
     * @return The number of events created
     */
    long getNumOutEventsCreated();

    /**
        * Number of events sent to receivers
     * @return The number of events sent
     */
    long getNumOutEventsSent();

    /**
        * Number of contexts
     * @return The number of contexts
     */
    int getNumContexts();

    /**
        * Number of monitors
     * @return The number of monitors
     */
    int getNumMonitors();

    /**
        * Number of process instances
     * @return The number of processes
     */
    int getNumProcesses();

    /**
        * Number of Java applications
     * @return The number of Java applications
     */
    int getNumJavaApplications();

    /**
        * Number of listener instances
     * @return The number of listeners
     */
    int getNumListeners();

    /**
        * Number of sub-listener instances
     * @return The number of sub-listeners
     */
    int getNumSubListeners();

    /**
        * Number of event types
     * @return The event type count
     */
    int getNumEventTypes();

    /**
        * Number of queued fast track event records
     * @return The number of queued fast track event records
     */
    int getNumQueuedFastTrack();

    /**
        * Number of queued input event records
     * @return The number of queued event records
     */
    int getNumQueuedInput();

    /**
        * Number of consumers
     * @return The number of consumers
     */
    int getNumConsumers();

    /**
        * Number of queued output events
     * @return The queued out event count
     */
    int getNumOutEventsQueued();
    
    /**
     * Get human-readable description of all current status values.
     * @return The description
     */
    String toString();

    /**
     * Get the name,value pairs associated with this status report.
     * @return The map
     */
    Map<String, String> getAllValues();

    /**
     * The name of the input queue with the highest number of input records queued.
     * @return A human-readable description including the name of the queue
     */
    String getMostBackedUpInput();

    /**
     * The size of this queue. 
     * @see #getMostBackedUpInput
     * @return The size of the queue
     */
    int getMostBackedUpQueueSize();

    /**
     * The name of the event consumer with the highest number of out events queued.
     * @return A human-readable description including the name of the consumer
     */
    String getSlowestReceiver();

    /**
     * The size of this queue. 
     * @see #getSlowestReceiver()
     * @return The size of the queue
     */
    int getSlowestReceiverQueueSize();
}
