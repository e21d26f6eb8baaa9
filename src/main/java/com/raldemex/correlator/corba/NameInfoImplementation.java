package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NameInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * The base of the named entity details parsed from an inspection map; reads the "name" property.
 */
public class NameInfoImplementation implements NameInfo {
	protected String m_name;
	
	public NameInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
		// Read once at construction; later changes to the map are not seen.
		m_name = map.getPropValue("name");
	}

	/* (non-Javadoc)
	 * @see com.raldemex.engine.NameInfo#getName()
	 */
	public String getName() {
		return m_name;
	}
}
