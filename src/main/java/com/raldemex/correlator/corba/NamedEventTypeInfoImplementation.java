package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * Event type details parsed from an inspection map; only the name is read.
 */
public class NamedEventTypeInfoImplementation extends NameInfoImplementation
		implements NamedEventTypeInfo {
	
	public NamedEventTypeInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
		// Nothing beyond the name is read, so only the NamedEventTypeInfo type differs.
		super(map);
	}
}
