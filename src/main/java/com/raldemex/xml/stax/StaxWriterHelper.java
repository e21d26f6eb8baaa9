/*
 * writeMap streams the document into an in-memory buffer, and writeMapContent and writeListContent
 * call each other to follow nested lists and maps. A map entry holding a list becomes a named
 * "list" element, and any other entry becomes a named "prop" element. List items become "map"
 * elements or unnamed "prop" elements. The bytes are taken only after the writer is closed.
 */
package com.raldemex.xml.stax;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a StaxMap as a UTF-8 XML document in the form read by StaxReaderHelper.
 */
public class StaxWriterHelper {
	private StaxWriterHelper() {
	}

	/**
	 * The document with root element rootElement holding the entries of map in order.
	 */
	public static byte[] writeMap(String rootElement, StaxMap map) throws XMLStreamException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement(rootElement);
		writeMapContent(writer, map);
		writer.writeEndElement();
		writer.writeEndDocument();
		// Closing flushes the writer's buffered output into out; reading the bytes before this
		// could give a truncated document.
		writer.close();
		return out.toByteArray();
	}

	/**
	 * The document with root element rootElement holding the single property key=value.
	 */
	public static byte[] writeProperty(String rootElement, String key, String value) throws XMLStreamException {
		return writeMap(rootElement, new StaxMap().put(key, value));
	}

	private static void writeMapContent(XMLStreamWriter writer, StaxMap map) throws XMLStreamException {
		// Entries come out in insertion order, which StaxReaderHelper keeps when it reads them
		// back, so a round trip preserves order.
		for (Map.Entry<String, Object> e : map.getEntries().entrySet()) {
			if (e.getValue() instanceof StaxList) {
				writer.writeStartElement("list");
				writer.writeAttribute("name", e.getKey());
				writeListContent(writer, (StaxList) e.getValue());
				writer.writeEndElement();
			} else {
				writer.writeStartElement("prop");
				writer.writeAttribute("name", e.getKey());
				writer.writeCharacters((String) e.getValue());
				writer.writeEndElement();
			}
		}
	}

	private static void writeListContent(XMLStreamWriter writer, StaxList list) throws XMLStreamException {
		for (Object item : list.getItems()) {
			if (item instanceof StaxMap) {
				writer.writeStartElement("map");
				writeMapContent(writer, (StaxMap) item);
				writer.writeEndElement();
			} else {
				writer.writeStartElement("prop");
				// List props carry no name attribute, matching readList, which reads only their
				// text.
				writer.writeCharacters(((StaxProperty) item).getValue());
				writer.writeEndElement();
			}
		}
	}
}
