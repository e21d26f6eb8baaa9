/*
 * Holds a correlator status report as a name-to-string property map and exposes typed getters over
 * it. A static table of known property names, each with an INTEGER, LONG or STRING type, drives
 * both the constructor's validation and the parsing done by each getter. The constructor checks
 * that every known property is present and parses as its type, so a report that is missing a value
 * or holds a non-numeric one is rejected up front with an EngineException. Each getter then
 * re-parses its string on every call, and toString assembles a fixed-width text report from those
 * getters.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineStatus;
import com.raldemex.xml.stax.StaxMap;

import java.util.HashMap;
import java.util.Map;

public class CorrelatorStatusImplementation implements EngineStatus
{
	/**
	 * Raw values as received; names beyond the known table are kept here too and are returned by
	 * getAllValues.
	 */
	protected Map<String,String> statusMap;

	/**
	 * Tells checkKnownProperties and getKnownPropertyValue how to parse a value: INTEGER with
	 * Integer.parseInt, LONG with Long.parseLong, and STRING kept as it is.
	 */
	protected static enum PropertyType {INTEGER, LONG, STRING};
	/**
	 * Filled once in the static block. Any name added here is at once required by the constructor,
	 * so it must also be present in every status map or construction fails.
	 */
	protected static Map<String,PropertyType> knownProperties;
	static {
		knownProperties = new HashMap<String,PropertyType>();
		knownProperties.put("numConsumers", PropertyType.INTEGER);
		knownProperties.put("numOutEventsQueued", PropertyType.INTEGER);
		knownProperties.put("numOutEventsUnAcked", PropertyType.INTEGER);
		knownProperties.put("numOutEventsSent", PropertyType.LONG);
		knownProperties.put("uptime", PropertyType.LONG);
		knownProperties.put("numMonitors", PropertyType.INTEGER);
		knownProperties.put("numProcesses", PropertyType.INTEGER);
		knownProperties.put("numJavaApplications", PropertyType.INTEGER);
		knownProperties.put("numListeners", PropertyType.INTEGER);
		knownProperties.put("numEventTypes", PropertyType.INTEGER);
		knownProperties.put("numQueuedFastTrack", PropertyType.INTEGER);
		knownProperties.put("numQueuedInput", PropertyType.INTEGER);
		knownProperties.put("numReceived", PropertyType.LONG);
		knownProperties.put("numFastTracked", PropertyType.LONG);
		knownProperties.put("numEmits", PropertyType.LONG);
		knownProperties.put("numProcessed", PropertyType.LONG);
		knownProperties.put("numSubListeners", PropertyType.INTEGER);
		knownProperties.put("numContexts", PropertyType.INTEGER);
		knownProperties.put("virtualMemorySize", PropertyType.LONG);
		knownProperties.put("numSnapshots", PropertyType.LONG);
		knownProperties.put("numInputQueuedInput", PropertyType.INTEGER);
		knownProperties.put("mostBackedUpInputContext", PropertyType.STRING);
		knownProperties.put("mostBackedUpICQueueSize", PropertyType.INTEGER);
		knownProperties.put("slowestReceiver", PropertyType.STRING);
		knownProperties.put("slowestReceiverQueueSize", PropertyType.INTEGER);
	}
	
	/**
	 * The map is taken as getPropertyMap returns it and is validated before the object can be
	 * used.
	 */
	public CorrelatorStatusImplementation(StaxMap map) throws EngineException {
		statusMap = map.getPropertyMap();
		checkKnownProperties();
	}
	
	private void checkKnownProperties() throws EngineException {
		// HashMap key order is unspecified, so when several properties are missing or malformed,
		// which one the exception names is not fixed.
		for (String name : knownProperties.keySet()) {
			if (!statusMap.containsKey(name))
				throw new EngineException("getStatus() failed: No property named \""+name+"\"");

			try {
				switch(knownProperties.get(name)) {
				case INTEGER:
					// The parse result is discarded; only the NumberFormatException matters. For
					// example, numMonitors with value 3000000000 exceeds the int maximum of
					// 2147483647 and fails here, even though it would parse as a long.
					Integer.parseInt(statusMap.get(name));
					break;
				case LONG:
					Long.parseLong(statusMap.get(name));
					break;
				case STRING:
					break;
				}
			} catch (NumberFormatException e) {
				// The parser's message, which names the offending input string, becomes the
				// EngineException text.
				throw new EngineException("getStatus() failed: "+e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Returns an Integer, Long or String according to the table, or null when the name is not in
	 * the table or its value does not parse. For example, uptime with value 86400000 yields Long
	 * 86400000, which getUptime then unboxes.
	 */
	private Object getKnownPropertyValue(String name) {
		if (knownProperties.containsKey(name)) {
			try {
				switch(knownProperties.get(name)) {
					case INTEGER:
						return Integer.parseInt(statusMap.get(name));
					case LONG:
						return Long.parseLong(statusMap.get(name));
					case STRING:
						return statusMap.get(name);
				}	
			} catch (NumberFormatException e) {
				return null;
			}
			
		}
		// Reached for names outside the table.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getUptime()
	 */
	public long getUptime() {
		// The cast must match the type recorded for the property in knownProperties. Changing a
		// type there requires changing the cast in its getter, or the getter throws
		// ClassCastException.
		return ((Long)getKnownPropertyValue("uptime")).longValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumReceived()
	 */
	public long getNumReceived() {
		return ((Long)getKnownPropertyValue("numReceived")).longValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumProcessed()
	 */
	public long getNumProcessed() {
		return ((Long)getKnownPropertyValue("numProcessed")).longValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumFastTracked()
	 */
	public long getNumFastTracked() {
		return ((Long)getKnownPropertyValue("numFastTracked")).longValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumOutEventsCreated()
	 */
	public long getNumOutEventsCreated() {
		// The created-events count comes from the numEmits property, not from a property named
		// after the getter.
		return ((Long)getKnownPropertyValue("numEmits")).longValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumOutEventsSent()
	 */
	public long getNumOutEventsSent() {
		return ((Long)getKnownPropertyValue("numOutEventsSent")).longValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumContexts()
	 */
	public int getNumContexts() {
		return ((Integer)getKnownPropertyValue("numContexts")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumMonitors()
	 */
	public int getNumMonitors() {
		return ((Integer)getKnownPropertyValue("numMonitors")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumProcesses()
	 */
	public int getNumProcesses() {
		// toString reports this value as the number of sub-monitors.
		return ((Integer)getKnownPropertyValue("numProcesses")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumJavaApplications()
	 */
	public int getNumJavaApplications() {
		return ((Integer)getKnownPropertyValue("numJavaApplications")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumListeners()
	 */
	public int getNumListeners() {
		return ((Integer)getKnownPropertyValue("numListeners")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumSubListeners()
	 */
	public int getNumSubListeners() {
		return ((Integer)getKnownPropertyValue("numSubListeners")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumEventTypes()
	 */
	public int getNumEventTypes() {
		return ((Integer)getKnownPropertyValue("numEventTypes")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumQueuedFastTrack()
	 */
	public int getNumQueuedFastTrack() {
		return ((Integer)getKnownPropertyValue("numQueuedFastTrack")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumQueuedInput()
	 */
	public int getNumQueuedInput() {
		return ((Integer)getKnownPropertyValue("numQueuedInput")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumConsumers()
	 */
	public int getNumConsumers() {
		return ((Integer)getKnownPropertyValue("numConsumers")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getNumOutEventsQueued()
	 */
	public int getNumOutEventsQueued() {
		return ((Integer)getKnownPropertyValue("numOutEventsQueued")).intValue();
	}

	public int getNumOutEventsUnAck() {
		return ((Integer)getKnownPropertyValue("numOutEventsUnAcked")).intValue();
	}
	
	public long getNumSnapshots() {
		return ((Long)getKnownPropertyValue("numSnapshots")).longValue();
	}

	public long getVirtualMemorySize() {
		return ((Long)getKnownPropertyValue("virtualMemorySize")).longValue();
	}
	
	public int getNumInputQueuedInput() {
		return ((Integer)getKnownPropertyValue("numInputQueuedInput")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getMostBackedUpInput()
	 */
	public String getMostBackedUpInput() {
		// STRING properties are returned unparsed, so validation accepts any text for them.
		return (String)getKnownPropertyValue("mostBackedUpInputContext");
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getMostBackedUpQueueSize()
	 */
	public int getMostBackedUpQueueSize() {
		return ((Integer)getKnownPropertyValue("mostBackedUpICQueueSize")).intValue();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getSlowestReceiver()
	 */
	public String getSlowestReceiver() {
		return (String)getKnownPropertyValue("slowestReceiver");
	}
	/* (non-Javadoc)
	 * @see com.raldemex.engine.EngineStatus#getSlowestReceiverQueueSize()
	 */
	public int getSlowestReceiverQueueSize() {
		return ((Integer)getKnownPropertyValue("slowestReceiverQueueSize")).intValue();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Each line pads its label to a common width and then appends the value and a newline, so
		// values line up in one column. The unacked, snapshot and virtual memory counts are not
		// printed here; they are available only through their getters or getAllValues.
		StringBuffer sb = new StringBuffer();
		sb.append("Uptime(ms):                     ").append(getUptime()).append("\n");
		sb.append("Number of contexts:             ").append(getNumContexts()).append("\n");
		sb.append("Number of monitors:             ").append(getNumMonitors()).append("\n");
		sb.append("Number of sub-monitors:         ").append(getNumProcesses()).append("\n");
		sb.append("Number of java applications:    ").append(getNumJavaApplications()).append("\n");
		sb.append("Number of listeners:            ").append(getNumListeners()).append("\n");
		sb.append("Number of sub-listeners:        ").append(getNumSubListeners()).append("\n");
		sb.append("Number of event types:          ").append(getNumEventTypes()).append("\n");
		sb.append("Events on input queue:          ").append(getNumQueuedInput()).append("\n");
		sb.append("Events received:                ").append(getNumReceived()).append("\n");
		sb.append("Events processed:               ").append(getNumProcessed()).append("\n");
		sb.append("Events on internal queue:       ").append(getNumQueuedFastTrack()).append("\n");
		sb.append("Events routed internally:       ").append(getNumFastTracked()).append("\n");
		sb.append("Number of consumers:            ").append(getNumConsumers()).append("\n");
		sb.append("Events on output queue:         ").append(getNumOutEventsQueued()).append("\n");
		sb.append("Output events created:          ").append(getNumOutEventsCreated()).append("\n");
		sb.append("Output events sent:             ").append(getNumOutEventsSent()).append("\n");
		sb.append("Events on input context queues: ").append(getNumInputQueuedInput()).append("\n");
		sb.append("Most backed up input context:   ").append(getMostBackedUpInput()).append("\n");
		sb.append("Most backed up queue size:      ").append(getMostBackedUpQueueSize()).append("\n");
		sb.append("Slowest receiver:               ").append(getSlowestReceiver()).append("\n");
		sb.append("Slowest receiver queue size:    ").append(getSlowestReceiverQueueSize()).append("\n");
		return sb.toString();
	}
	
	@Override
	public Map<String, String> getAllValues() {
		// Returns the live map held by this object, not a copy, including any properties beyond
		// the known table.
		return statusMap;
	}
}
