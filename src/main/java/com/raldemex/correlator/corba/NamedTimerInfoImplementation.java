package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedTimerInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * Timer details parsed from an inspection map; only the name is read.
 */
public class NamedTimerInfoImplementation extends NameInfoImplementation
		implements NamedTimerInfo {
	
	public NamedTimerInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
		// Nothing beyond the name is read, so only the NamedTimerInfo type differs.
		super(map);
	}
}
