package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedMonitorInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * Monitor details parsed from an inspection map; only the name is read.
 */
public class NamedMonitorInfoImplementation extends NameInfoImplementation
		implements NamedMonitorInfo {
	
	public NamedMonitorInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
		// Nothing beyond the name is read, so only the NamedMonitorInfo type differs.
		super(map);
	}
}
