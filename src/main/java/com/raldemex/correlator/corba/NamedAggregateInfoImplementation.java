package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedAggregateInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * Aggregate details parsed from an inspection map; only the name is read.
 */
public class NamedAggregateInfoImplementation extends NameInfoImplementation
		implements NamedAggregateInfo {
	
	public NamedAggregateInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
		// Nothing beyond the name is read, so only the NamedAggregateInfo type differs.
		super(map);
	}
}
