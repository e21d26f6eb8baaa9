package com.raldemex.engine;

/** 
 * All the information available on the engine.  
 * When writing management or plugin code you can find out detailed information about all the running Objects in the engine.
 */
public interface EngineInfo {
    // counts

    int getNumMonitors();
    /**
     * Each count matches a details array below.
     */
    int getNumEventTypes();
    int getNumTimers();
    int getNumContexts();
    int getNumReceivers();
    int getNumPluginReceivers();
    int getNumJavaApplications();
    int getNumAggregates();
    
    // details
    NamedMonitorInfo[] getMonitors();
    NamedEventTypeInfo[] getEventTypes();
    NamedTimerInfo[] getTimers();
    NamedContextInfo[] getContexts();
    NamedReceiverInfo[] getReceivers();
    NamedPluginReceiverInfo[] getPluginReceivers();
    NamedJavaApplicationInfo[] getJavaApplications();
    NamedAggregateInfo[] getAggregates();
}
