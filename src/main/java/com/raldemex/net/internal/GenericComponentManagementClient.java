/*
 * Implements component management over HTTP with no state but the connector. Each method sends one
 * GET or PUT to a path under PATH through get or put, which go to requestText. requestText reads
 * the whole response body as text, and parseLong, parseInt or parseBoolean then turn it into the
 * return value. getInfo and getConnections instead parse an XML map through getMap. Every
 * transport, I/O, XML or number failure reaches the caller as a
 * GenericComponentManagementException, and each response is closed in a finally block.
 */
package com.raldemex.net.internal;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * GenericComponentManagement over HTTP: each method is one request to a path under
 * /component/ on the component's port.
 */
public class GenericComponentManagementClient implements GenericComponentManagement
{
	/**
	 * Each request's path is this prefix plus a name, so get("pid") asks for "/component/pid".
	 */
	private static final String PATH = "/component/";

	private final HTTPClientConnector connector;

	public GenericComponentManagementClient(HTTPClientConnector connector)
	{
		this.connector = connector;
	}

	@Override
	public void ping() throws GenericComponentManagementException
	{
		get("ping");
	}

	@Override
	public boolean deepPing() throws GenericComponentManagementException
	{
		// The body must be exactly "true" or "false"; anything else, including a trailing newline,
		// makes parseBoolean throw.
		return parseBoolean(get("deepPing"));
	}

	@Override
	public long getPID() throws GenericComponentManagementException
	{
		// Long.parseLong does not trim, so a body such as "123\n" fails and is wrapped by
		// parseLong.
		return parseLong(get("pid"));
	}

	@Override
	public void shutdown(String why) throws GenericComponentManagementException
	{
		// The reason is sent as the raw UTF-8 body; a null reason throws NullPointerException
		// before any request is made.
		put("shutdown", why.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean disconnectReceiverByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException
	{
		// The body is the XML map built by disconnectRequest, holding both ids and the reason.
		return parseBoolean(put("disconnectReceiver", disconnectRequest(id, why)));
	}

	@Override
	public boolean disconnectSenderByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException
	{
		return parseBoolean(put("disconnectSender", disconnectRequest(id, why)));
	}

	@Override
	public String getName() throws GenericComponentManagementException
	{
		return get("name");
	}

	@Override
	public String getType() throws GenericComponentManagementException
	{
		return get("type");
	}

	@Override
	public long getPhysicalId() throws GenericComponentManagementException
	{
		return parseLong(get("physicalId"));
	}

	@Override
	public long getLogicalId() throws GenericComponentManagementException
	{
		return parseLong(get("logicalId"));
	}

	@Override
	public GenericComponentLogLevel getLogLevel() throws GenericComponentManagementException
	{
		String name = get("logLevel");
		// The name at index i is taken to stand for the constant whose ordinal is i, so
		// GenericComponentLogLevelNames must list the names in the enum's declaration order.
		for (int i = 0; i < GenericComponentLogLevelNames.length; i++) {
			if (GenericComponentLogLevelNames[i].equals(name)) {
				return GenericComponentLogLevel.values()[i];
			}
		}
		// An unknown name, including an empty body, gives LOGLEVEL_UNKNOWN instead of an
		// exception.
		return GenericComponentLogLevel.LOGLEVEL_UNKNOWN;
	}

	@Override
	public void setLogLevel(GenericComponentLogLevel level) throws GenericComponentManagementException
	{
		// This is the inverse of getLogLevel's lookup: the ordinal selects the name that is sent.
		put("logLevel", GenericComponentLogLevelNames[level.ordinal()].getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getComponentVersion() throws GenericComponentManagementException
	{
		return get("componentVersion");
	}

	@Override
	public String getProductVersion() throws GenericComponentManagementException
	{
		return get("productVersion");
	}

	@Override
	public String getBuildNumber() throws GenericComponentManagementException
	{
		return get("buildNumber");
	}

	@Override
	public String getBuildPlatform() throws GenericComponentManagementException
	{
		return get("buildPlatform");
	}

	@Override
	public String getHostname() throws GenericComponentManagementException
	{
		return get("hostname");
	}

	@Override
	public String getUsername() throws GenericComponentManagementException
	{
		return get("username");
	}

	@Override
	public String getCurrentDirectory() throws GenericComponentManagementException
	{
		return get("directory");
	}

	@Override
	public int getRemotePort() throws GenericComponentManagementException
	{
		return parseInt(get("port"));
	}

	@Override
	public String doRequest(String request) throws GenericComponentManagementException
	{
		// The response text is returned as it is, without parsing.
		return put("request", request.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public GenericComponentInfo getInfo(String category) throws GenericComponentManagementException
	{
		// The category is URL-encoded so spaces, '&' or '=' cannot break the query; "a b" becomes
		// "a+b".
		StaxMap map = getMap("info?category=" + URLEncoder.encode(category, StandardCharsets.UTF_8));
		return new GenericComponentInfo(category, map.getPropertyMap());
	}

	@Override
	public GenericComponentConnectionSet getConnections() throws GenericComponentManagementException
	{
		StaxMap map = getMap("connections");
		List<GenericComponentSender> senders = new ArrayList<GenericComponentSender>();
		List<GenericComponentReceiver> receivers = new ArrayList<GenericComponentReceiver>();
		try {
			// A malformed entry ends the whole call through the catch below, so no partial
			// connection set is returned.
			StaxList senderList = map.getList("senders");
			for (int i = 0; i < senderList.size(); i++) {
				StaxMap s = senderList.getMap(i);
				senders.add(new GenericComponentSender(s.getPropValue("name"), s.getPropValue("host"),
						Integer.parseInt(s.getPropValue("port")), Long.parseLong(s.getPropValue("physicalId")),
						Long.parseLong(s.getPropValue("logicalId"))));
			}
			StaxList receiverList = map.getList("receivers");
			for (int i = 0; i < receiverList.size(); i++) {
				StaxMap r = receiverList.getMap(i);
				StaxList channelList = r.getList("channels");
				List<String> channels = new ArrayList<String>();
				for (int j = 0; j < channelList.size(); j++) {
					// Each channel entry is a property whose value is one channel name.
					channels.add(channelList.getProperty(j).getValue());
				}
				// slow and disconnectIfSlow go through parseBoolean, whose exception is already
				// the right type and passes straight out of the catch.
				receivers.add(new GenericComponentReceiver(r.getPropValue("name"), r.getPropValue("host"),
						Integer.parseInt(r.getPropValue("port")), Long.parseLong(r.getPropValue("physicalId")),
						Long.parseLong(r.getPropValue("logicalId")), channels,
						parseBoolean(r.getPropValue("slow")), parseBoolean(r.getPropValue("disconnectIfSlow"))));
			}
		} catch (XMLStreamException | NumberFormatException e) {
			// NumberFormatException covers port and id texts that are missing or not numbers.
			throw new GenericComponentManagementException(e.getMessage(), e);
		}
		return new GenericComponentConnectionSet(senders, receivers);
	}

	/**
	 * The body of a disconnect request: the ids of the connection and the reason.
	 */
	private static byte[] disconnectRequest(ComponentIDTuple id, String why) throws GenericComponentManagementException
	{
		// The ids go as decimal text beside the reason, under a "raldemex-request" root element.
		StaxMap map = new StaxMap()
			.put("physicalId", Long.toString(id.getPhysicalID()))
			.put("logicalId", Long.toString(id.getLogicalID()))
			.put("reason", why);
		try {
			return StaxWriterHelper.writeMap("raldemex-request", map);
		} catch (XMLStreamException e) {
			throw new GenericComponentManagementException(e.getMessage(), e);
		}
	}

	private String get(String name) throws GenericComponentManagementException
	{
		// A GET carries no body, hence the null.
		return requestText(name, HTTPClientConnector.Method.GET, null);
	}

	private String put(String name, byte[] body) throws GenericComponentManagementException
	{
		return requestText(name, HTTPClientConnector.Method.PUT, body);
	}

	/**
	 * Sends one request and returns the whole response body as text.
	 */
	private String requestText(String name, HTTPClientConnector.Method method, byte[] body) throws GenericComponentManagementException
	{
		try {
			// Every text request uses the default timeout; getMap uses the connector's
			// one-argument overload instead.
			RaldemexResponse response = connector.requestResponse(PATH + name, method, body, HTTPClientConnector.TIMEOUT_DEFAULT);
			try {
				StringWriter text = new StringWriter();
				// The whole body is read into memory before the response is closed, so the
				// returned text does not depend on the connection.
				response.getReader().transferTo(text);
				return text.toString();
			} finally {
				// The response is closed even when reading it fails.
				response.close();
			}
		} catch (TransportException | IOException e) {
			// IOException comes from reading the body after the request itself succeeded.
			throw new GenericComponentManagementException(e.getMessage(), e);
		}
	}

	/**
	 * Sends a GET and parses the XML map it answers.
	 */
	private StaxMap getMap(String name) throws GenericComponentManagementException
	{
		try {
			RaldemexResponse response = connector.requestResponse(PATH + name);
			try {
				// Parsing finishes before the finally block closes the response, so the returned
				// map is complete.
				return StaxReaderHelper.parseMap(response.getReader());
			} finally {
				response.close();
			}
		} catch (TransportException | XMLStreamException e) {
			throw new GenericComponentManagementException(e.getMessage(), e);
		}
	}

	private static long parseLong(String text) throws GenericComponentManagementException
	{
		try {
			// Long.parseLong also throws NumberFormatException for null, so a missing value is
			// wrapped the same way.
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw new GenericComponentManagementException(e.getMessage(), e);
		}
	}

	private static int parseInt(String text) throws GenericComponentManagementException
	{
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new GenericComponentManagementException(e.getMessage(), e);
		}
	}

	/**
	 * Accepts exactly "true" or "false".
	 */
	private static boolean parseBoolean(String text) throws GenericComponentManagementException
	{
		// The check is case-sensitive: "TRUE" or " true" is rejected, whereas Boolean.parseBoolean
		// would quietly map unknown text to false.
		if ("true".equals(text)) {
			return true;
		}
		if ("false".equals(text)) {
			return false;
		}
		// The message quotes the received text, so a null shows as "null".
		throw new GenericComponentManagementException("Expected \"true\" or \"false\" but got \"" + text + "\"");
	}
}
