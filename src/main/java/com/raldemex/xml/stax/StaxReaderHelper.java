package com.raldemex.xml.stax;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a StaxMap from XML: the root element (of any name) holds "prop" elements with a name
 * attribute and text, and "list" elements with a name attribute holding "map" and "prop" items.
 */
public class StaxReaderHelper {
	private StaxReaderHelper() {
	}

	/**
	 * Parses the content of the document's root element. Malformed XML and unexpected elements
	 * throw. The reader is not closed.
	 */
	public static StaxMap parseMap(Reader in) throws XMLStreamException {
		// A new factory is made on every call, so nothing is shared between parses.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		XMLStreamReader reader = factory.createXMLStreamReader(in);
		try {
			while (reader.hasNext()) {
				// Skips the prolog, comments and whitespace before the root element.
				if (reader.next() == XMLStreamConstants.START_ELEMENT)
					return readMap(reader);
			}
			throw new XMLStreamException("No root element");
		} finally {
			// Closing the XMLStreamReader does not close the underlying Reader.
			reader.close();
		}
	}

	/**
	 * Reads the content of the current element as a map, up to and including its end tag.
	 */
	private static StaxMap readMap(XMLStreamReader reader) throws XMLStreamException {
		StaxMap map = new StaxMap();
		// Each child is consumed through its own end tag, so the first END_ELEMENT reached here
		// closes the current element.
		while (reader.next() != XMLStreamConstants.END_ELEMENT) {
			// Whitespace, text and comments between children are ignored.
			if (reader.getEventType() != XMLStreamConstants.START_ELEMENT)
				continue;
			String element = reader.getLocalName();
			if ("prop".equals(element)) {
				String key = getName(reader);
				// getElementText reads up to the prop's end tag and throws if the prop holds child
				// elements. A repeated name replaces the earlier value.
				map.put(key, reader.getElementText());
			} else if ("list".equals(element)) {
				String key = getName(reader);
				map.put(key, readList(reader));
			} else {
				throw new XMLStreamException("Unexpected element <" + element + "> in a map", reader.getLocation());
			}
		}
		return map;
	}

	/**
	 * Reads the content of the current "list" element, up to and including its end tag.
	 */
	private static StaxList readList(XMLStreamReader reader) throws XMLStreamException {
		StaxList list = new StaxList();
		while (reader.next() != XMLStreamConstants.END_ELEMENT) {
			if (reader.getEventType() != XMLStreamConstants.START_ELEMENT)
				continue;
			String element = reader.getLocalName();
			if ("map".equals(element))
				list.add(readMap(reader));
			else if ("prop".equals(element))
				list.add(reader.getElementText());
			else
				throw new XMLStreamException("Unexpected element <" + element + "> in a list", reader.getLocation());
		}
		return list;
	}

	private static String getName(XMLStreamReader reader) throws XMLStreamException {
		// A null namespace URI matches the attribute by local name alone.
		String name = reader.getAttributeValue(null, "name");
		if (name == null)
			throw new XMLStreamException("Element <" + reader.getLocalName() + "> has no name attribute", reader.getLocation());
		return name;
	}
}
