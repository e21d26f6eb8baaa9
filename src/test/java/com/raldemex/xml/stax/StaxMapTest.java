/*
 * Checks StaxReaderHelper parsing of the map XML form and a write/read round trip through
 * StaxWriterHelper. Lookups of missing keys, or of an item as the wrong kind, must throw
 * XMLStreamException.
 */
package com.raldemex.xml.stax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.junit.Test;

/**
 * Tests parsing of the map XML form and a write/read round trip.
 */
public class StaxMapTest {

	/**
	 * A top-level prop, a list holding one map with a nested list of two unnamed props, and a
	 * self-closing prop.
	 */
	private static final String XML =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<raldemex-response>\n"
			+ "  <prop name=\"uptime\">42</prop>\n"
			+ "  <list name=\"contexts\">\n"
			+ "    <map><prop name=\"name\">main</prop><list name=\"channels\"><prop>a</prop><prop>b</prop></list></map>\n"
			+ "  </list>\n"
			+ "  <prop name=\"empty\"/>\n"
			+ "</raldemex-response>\n";

	@Test
	public void parseMapReadsPropsAndNestedLists() throws Exception {
		StaxMap map = StaxReaderHelper.parseMap(new StringReader(XML));
		assertEquals("42", map.getPropValue("uptime"));
		// A self-closing prop reads as "", not null.
		assertEquals("", map.getPropValue("empty"));
		// The property map keeps document order and holds only props, not lists.
		assertEquals(Arrays.asList("uptime", "empty"), Arrays.asList(map.getPropertyMap().keySet().toArray()));

		StaxList contexts = map.getList("contexts");
		assertEquals(1, contexts.size());
		StaxMap ctx = contexts.getMap(0);
		assertEquals("main", ctx.getPropValue("name"));
		StaxList chans = ctx.getList("channels", true);
		assertEquals(2, chans.size());
		assertEquals("b", chans.getProperty(1).getValue());
	}

	@Test
	public void missingKeysAndWrongItemKindsAreReported() throws Exception {
		StaxMap map = StaxReaderHelper.parseMap(new StringReader(XML));
		// With true, a missing list gives null; without it, the same lookup throws.
		assertNull(map.getList("timers", true));
		try {
			map.getList("timers");
			fail();
		} catch (XMLStreamException expected) {
		}
		try {
			map.getPropValue("missing");
			fail();
		} catch (XMLStreamException expected) {
		}
		try {
			// Item 0 of contexts is a map, so reading it as a property throws.
			map.getList("contexts").getProperty(0);
			fail();
		} catch (XMLStreamException expected) {
		}
	}

	@Test
	public void writeMapRoundTrips() throws Exception {
		// The value holds "<", "&" and a non-ASCII letter, to test escaping and UTF-8 encoding
		// across the round trip.
		StaxMap map = new StaxMap()
				.put("physicalId", "1 < 2 & \u00e9")
				.put("senders", new StaxList().add(new StaxMap().put("port", "15903")).add("plain"));
		byte[] xml = StaxWriterHelper.writeMap("raldemex-request", map);

		// The written bytes are decoded as UTF-8 before parsing.
		StaxMap read = StaxReaderHelper.parseMap(new StringReader(new String(xml, "UTF-8")));
		assertEquals("1 < 2 & \u00e9", read.getPropValue("physicalId"));
		StaxList senders = read.getList("senders");
		assertEquals("15903", senders.getMap(0).getPropValue("port"));
		assertEquals("plain", senders.getProperty(1).getValue());

		// writeProperty writes a document with one named prop, so the parsed map holds exactly
		// that one entry.
		Map<String, String> single = StaxReaderHelper.parseMap(new StringReader(
				new String(StaxWriterHelper.writeProperty("raldemex-request", "name", "m1"), "UTF-8"))).getPropertyMap();
		assertEquals(1, single.size());
		assertEquals("m1", single.get("name"));
	}
}
