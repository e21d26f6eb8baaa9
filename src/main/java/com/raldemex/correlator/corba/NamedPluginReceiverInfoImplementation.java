/*
 * Reads one plugin receiver entry: the shared name fields from the superclass, then an integer
 * queue size and a required channel list copied into a string array.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedPluginReceiverInfo;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

public class NamedPluginReceiverInfoImplementation extends
		NameInfoImplementation implements NamedPluginReceiverInfo {
	protected int m_QueueSize;
	protected String[] m_channels;
	
	public NamedPluginReceiverInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
		super(map);
		try {
			m_QueueSize = Integer.parseInt(map.getPropValue("queueSize"));
			
			// Called without the optional flag, and its result is used without a null check, so
			// the channels list is expected to be present.
			StaxList chans = map.getList("channels");
			m_channels = new String[chans.size()];
			for(int i=0; i<chans.size(); i++)
				m_channels[i] = chans.getProperty(i).getValue();
		} catch (NumberFormatException e) {
			// A non-numeric queueSize surfaces with the same inspectEngine() prefix as in the
			// other info classes.
			throw new EngineException("inspectEngine() failed: "+e.getMessage(), e);
		}
	}
	
	public int getQueueSize() {
		return m_QueueSize;
	}
	public String[] getChannels() {
		return m_channels;
	}
}
