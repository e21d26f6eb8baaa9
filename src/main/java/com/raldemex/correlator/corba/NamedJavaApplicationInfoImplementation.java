package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedJavaApplicationInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * Java application details parsed from an inspection map; only the name is read.
 */
public class NamedJavaApplicationInfoImplementation extends NameInfoImplementation
		implements NamedJavaApplicationInfo {
	
	public NamedJavaApplicationInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
		// Nothing beyond the name is read, so only the NamedJavaApplicationInfo type differs.
		super(map);
	}
}
