package com.raldemex.xml.stax;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * An ordered list whose items are maps or simple values; written as a "list" element holding
 * "map" and "prop" elements.
 */
public class StaxList {
	private final List<Object> items = new ArrayList<Object>();

	public int size() {
		return items.size();
	}

	/**
	 * The item at index, which must be a map.
	 */
	public StaxMap getMap(int index) throws XMLStreamException {
		Object item = items.get(index);
		// The type check turns a wrong item into an XMLStreamException instead of a
		// ClassCastException. An index out of range throws IndexOutOfBoundsException.
		if (!(item instanceof StaxMap))
			throw new XMLStreamException("List item " + index + " is not a map");
		return (StaxMap) item;
	}

	/**
	 * The item at index, which must be a simple value.
	 */
	public StaxProperty getProperty(int index) throws XMLStreamException {
		Object item = items.get(index);
		if (!(item instanceof StaxProperty))
			throw new XMLStreamException("List item " + index + " is not a property");
		return (StaxProperty) item;
	}

	public StaxList add(StaxMap map) {
		items.add(map);
		return this;
	}

	public StaxList add(String value) {
		// Strings are wrapped so that StaxWriterHelper can tell simple values from maps.
		items.add(new StaxProperty(value));
		return this;
	}

	/**
	 * The items in order, each a StaxMap or a StaxProperty.
	 */
	List<Object> getItems() {
		// Returns the live list and not a copy. It is package-private so that only
		// StaxWriterHelper reads it.
		return items;
	}
}
