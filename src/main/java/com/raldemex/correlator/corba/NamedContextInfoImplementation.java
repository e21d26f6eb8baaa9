/*
 * Reads one context entry of an inspection map: the name-level fields through
 * NameInfoImplementation, then the sub-monitor count, the queue size and an optional channel list,
 * turning a non-numeric count into an EngineException.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedContextInfo;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

public class NamedContextInfoImplementation extends NameInfoImplementation
		implements NamedContextInfo {
	protected int m_numSubMonitors;
	protected int m_QueueSize;
	protected String[] m_channels;
	
	public NamedContextInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
		super(map);
		try {
			m_numSubMonitors = Integer.parseInt(map.getPropValue("subMonitors"));
			m_QueueSize = Integer.parseInt(map.getPropValue("queueSize"));
			
			// Unlike in the receiver classes, the channels list is optional here; a missing list
			// gives an empty array.
			StaxList chans = map.getList("channels", true);
			if(null != chans){ 
				m_channels = new String[chans.size()];
				for(int i=0; i<chans.size(); i++)
					m_channels[i] = chans.getProperty(i).getValue();
			}else{
				m_channels = new String[0];
			}
		} catch (NumberFormatException e) {
			// The message uses the same inspectEngine() prefix that CorrelatorInfoImplementation
			// uses for XML errors, so both failures read alike to the caller.
			throw new EngineException("inspectEngine() failed: "+e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.NamedContextInfo#getNumSubMonitors()
	 */
	public int getNumSubMonitors() {
		return m_numSubMonitors;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.NamedContextInfo#getQueueSize()
	 */
	public int getQueueSize() {
		return m_QueueSize;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.NamedContextInfo#getChannels()
	 */
	public String[] getChannels() {
		return m_channels;
	}
}
