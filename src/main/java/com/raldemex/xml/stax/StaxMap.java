package com.raldemex.xml.stax;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * A map from names to simple values ("prop" elements) and lists ("list" elements), kept in
 * document order.
 */
public class StaxMap {
	/**
	 * LinkedHashMap keeps insertion order, so entries are written back in document order. Putting
	 * an existing key replaces its value but keeps its place.
	 */
	private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

	/**
	 * The value of the simple property key; a missing key throws.
	 */
	public String getPropValue(String key) throws XMLStreamException {
		Object entry = entries.get(key);
		// A key that holds a list also throws here.
		if (!(entry instanceof String))
			throw new XMLStreamException("No property named \"" + key + "\"");
		return (String) entry;
	}

	/**
	 * The list named key; a missing key throws.
	 */
	public StaxList getList(String key) throws XMLStreamException {
		return getList(key, false);
	}

	/**
	 * The list named key; a missing key gives null when optional, and throws otherwise.
	 */
	public StaxList getList(String key, boolean optional) throws XMLStreamException {
		Object entry = entries.get(key);
		if (entry instanceof StaxList)
			return (StaxList) entry;
		// optional only excuses a missing key. A key that holds a simple value still throws.
		if (optional && entry == null)
			return null;
		throw new XMLStreamException("No list named \"" + key + "\"");
	}

	/**
	 * All simple properties, in document order; lists are left out.
	 */
	public Map<String, String> getPropertyMap() {
		Map<String, String> props = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : entries.entrySet()) {
			if (e.getValue() instanceof String)
				props.put(e.getKey(), (String) e.getValue());
		}
		return props;
	}

	public StaxMap put(String key, String value) {
		entries.put(key, value);
		return this;
	}

	public StaxMap put(String key, StaxList list) {
		entries.put(key, list);
		return this;
	}

	/**
	 * The entries in order, each value a String or a StaxList.
	 */
	Map<String, Object> getEntries() {
		// Returns the live map and not a copy. Values are only String or StaxList, because the two
		// put methods accept nothing else.
		return entries;
	}
}
