/*
 * Turns a parsed engine-inspection map into eight arrays of per-item info objects, one for each
 * section: monitors, Java applications, event types, timers, contexts, receivers, plugin receivers
 * and aggregates. Each element is built from the matching sub-map by its Named...Implementation
 * class. All parsing happens once in the constructor; afterwards the getters only hand back these
 * arrays or their lengths. Sections read with the optional form of getList may be absent and then
 * become empty arrays, so their count getters return zero rather than failing.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineInfo;
import com.raldemex.engine.NamedAggregateInfo;
import com.raldemex.engine.NamedContextInfo;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.engine.NamedJavaApplicationInfo;
import com.raldemex.engine.NamedMonitorInfo;
import com.raldemex.engine.NamedPluginReceiverInfo;
import com.raldemex.engine.NamedReceiverInfo;
import com.raldemex.engine.NamedTimerInfo;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

public class CorrelatorInfoImplementation implements EngineInfo
{
	/**
	 * All eight arrays are final and assigned exactly once in the constructor; each optional
	 * section has both a filled branch and an empty-array branch so that the field is definitely
	 * assigned on every path.
	 */
	protected final NamedMonitorInfo[] m_monitors;
	protected final NamedJavaApplicationInfo[] m_javaApplications;
	protected final NamedEventTypeInfo[] m_eventTypes;
	protected final NamedTimerInfo[] m_timers;
	protected final NamedContextInfo[] m_contexts;
	protected final NamedReceiverInfo[] m_receivers;
	protected final NamedPluginReceiverInfo[] m_plugin_receivers;
	protected final NamedAggregateInfo[] m_aggregates;
	
	/**
	 * Sections are read in a fixed order. The first XMLStreamException stops construction and is
	 * rethrown as an EngineException carrying its message, while an EngineException thrown by an
	 * element constructor (such as one for a non-numeric queue size) propagates unchanged.
	 */
	public CorrelatorInfoImplementation(StaxMap map) throws EngineException {
		try{
			// Monitors, Java applications, event types and contexts use the one-argument getList,
			// and its result is used without a null check, so these sections are treated as
			// required.
			StaxList list = map.getList("monitors");
			m_monitors = new NamedMonitorInfo[list.size()];
			for(int i=0; i<m_monitors.length; i++)
				m_monitors[i] = new NamedMonitorInfoImplementation(list.getMap(i));
			
			list = map.getList("javaApplications");
			m_javaApplications = new NamedJavaApplicationInfo[list.size()];
			for(int i=0; i<m_javaApplications.length; i++)
				m_javaApplications[i] = new NamedJavaApplicationInfoImplementation(list.getMap(i));
			
			list = map.getList("eventTypes");
			m_eventTypes = new NamedEventTypeInfo[list.size()];
			for(int i=0; i<m_eventTypes.length; i++)
				m_eventTypes[i] = new NamedEventTypeInfoImplementation(list.getMap(i));
			
			// Passing true makes the section optional: a null list gives an empty timer array
			// instead of an error, so getNumTimers returns 0 for an input with no timers section.
			list = map.getList("timers", true);
			if (list != null) {
				m_timers = new NamedTimerInfo[list.size()];
				for(int i=0; i<m_timers.length; i++)
					m_timers[i] = new NamedTimerInfoImplementation(list.getMap(i));
			} else {
				m_timers = new NamedTimerInfo[0];
			}
			
			list = map.getList("contexts");
			m_contexts = new NamedContextInfo[list.size()];
			for(int i=0; i<m_contexts.length; i++)
				m_contexts[i] = new NamedContextInfoImplementation(list.getMap(i));

			// Receivers, plugin receivers and aggregates follow the same optional pattern as
			// timers.
			list = map.getList("receivers", true);
			if (list != null) {
				m_receivers = new NamedReceiverInfo[list.size()];
				for(int i=0; i<m_receivers.length; i++)
					m_receivers[i] = new NamedReceiverInfoImplementation(list.getMap(i));
			} else {
				m_receivers =  new NamedReceiverInfo[0];
			}
			
			list = map.getList("pluginReceivers", true);
			if (list != null) {
				m_plugin_receivers = new NamedPluginReceiverInfo[list.size()];
				for(int i=0; i<m_plugin_receivers.length; i++)
					m_plugin_receivers[i] = new NamedPluginReceiverInfoImplementation(list.getMap(i));
			} else {
				m_plugin_receivers =  new NamedPluginReceiverInfo[0];
			}

			list = map.getList("aggregates", true);
			if (list != null) {
				m_aggregates = new NamedAggregateInfo[list.size()];
				for(int i=0; i<m_aggregates.length; i++)
					m_aggregates[i] = new NamedAggregateInfoImplementation(list.getMap(i));
			} else {
				m_aggregates =  new NamedAggregateInfo[0];
			}
			
		}catch(XMLStreamException e){
			// The message is prefixed with the operation name so the caller sees which request
			// failed, and the original exception is kept as the cause.
			throw new EngineException("inspectEngine() failed: "+e.getMessage(), e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getNumMonitors()
	 */
	public int getNumMonitors() {
		return m_monitors.length;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getNumEventTypes()
	 */
	public int getNumEventTypes() {
		return m_eventTypes.length;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getNumTimers()
	 */
	public int getNumTimers() {
		return m_timers.length;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getNumContexts()
	 */
	public int getNumContexts() {
		return m_contexts.length;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getNumReceivers()
	 */
	public int getNumReceivers() {
		return m_receivers.length;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getNumPluginReceivers()
	 */
	public int getNumPluginReceivers() {
		return m_plugin_receivers.length;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getNumJavaApplications()
	 */
	public int getNumJavaApplications() {
		return m_javaApplications.length;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getNumAggregates()
	 */
	public int getNumAggregates() {
		return m_aggregates.length;
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getMonitors()
	 */
	public NamedMonitorInfo[] getMonitors() {
		// Returns the internal array itself, not a copy, so a caller that writes into it changes
		// what later calls see; the same holds for every array getter here.
		return m_monitors;
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getEventTypes()
	 */
	public NamedEventTypeInfo[] getEventTypes(){
		return m_eventTypes;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getTimers()
	 */
	public NamedTimerInfo[] getTimers() {
		return m_timers;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getReceivers()
	 */
	public NamedReceiverInfo[] getReceivers() {
		return m_receivers;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getPluginReceivers()
	 */
	public NamedPluginReceiverInfo[] getPluginReceivers() {
		return m_plugin_receivers;
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getContexts()
	 */
	public NamedContextInfo[] getContexts() {
		return m_contexts;
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getJavaApplications()
	 */
	public NamedJavaApplicationInfo[] getJavaApplications() {
		return m_javaApplications;
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineInfo#getAggregates()
	 */
	public NamedAggregateInfo[] getAggregates() {
		return m_aggregates;
	}
}
