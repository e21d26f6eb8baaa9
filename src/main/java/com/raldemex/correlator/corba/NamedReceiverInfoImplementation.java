/*
 * Reads one receiver entry: the superclass name fields, then an integer queue size, an address
 * string and a required channel list. A non-numeric queue size is rethrown as an EngineException,
 * while an XMLStreamException from the map passes up to the caller; CorrelatorInfoImplementation
 * wraps it.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedReceiverInfo;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

public class NamedReceiverInfoImplementation extends NameInfoImplementation
		implements NamedReceiverInfo {
	protected int m_QueueSize;
	protected String[] m_channels;
	protected String m_address;
	
	public NamedReceiverInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
		super(map);
		try {
			m_QueueSize = Integer.parseInt(map.getPropValue("queueSize"));
			// The address is kept as the raw string and is neither parsed nor checked.
			m_address = map.getPropValue("address");
			
			// As with plugin receivers, the channel list is read with the required form and has no
			// null fallback.
			StaxList chans = map.getList("channels");
			m_channels = new String[chans.size()];
			for(int i=0; i<chans.size(); i++)
				m_channels[i] = chans.getProperty(i).getValue();
		} catch (NumberFormatException e) {
			throw new EngineException("inspectEngine() failed: "+e.getMessage(), e);
		}
	}
	
	public int getQueueSize() {
		return m_QueueSize;
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.engine.NamedReceiverInfo#getChannels()
	 */
	public String[] getChannels() {
		return m_channels;
	}
	
	 /* (non-Javadoc)
	 * @see com.raldemex.engine.NamedReceiverInfo#getAddress()
	 */
	public String getAddress() {
		return m_address;
	}
}
