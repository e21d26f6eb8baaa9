/*
 * Part of the stand-in for the event correlator (see CorrelatorStandIn): the plain HTTP/1.1
 * management requests it serves on its port, for the correlator (/correlator/...) and for generic
 * component management (/component/...), answered from the stand-in's own state.
 */
package com.raldemex.stubs;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Serves one HTTP request on an accepted socket and closes it.
 */
class StandInHttp
{
	static final String VERSION = "5.3.0.0";
	static final String PRODUCT_VERSION = "5.3";

	private final CorrelatorStandIn standIn;

	StandInHttp(CorrelatorStandIn standIn)
	{
		this.standIn = standIn;
	}

	/** A refused request: its status and message. */
	static class Refusal extends Exception
	{
		final int status;

		Refusal(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	void serve(Socket socket, InputStream in) throws IOException
	{
		try (Socket s = socket) {
			String[] request = readLine(in).split(" ");
			int length = 0;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
				if (line.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(line.substring(15).trim());
			String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
			URI uri = URI.create(request[1]);
			int status = 200;
			byte[] answer;
			boolean shutdown = uri.getPath().equals("/component/shutdown");
			try {
				answer = handle(request[0], uri.getPath(), uri.getRawQuery(), body);
			} catch (Refusal r) {
				status = r.status;
				answer = r.getMessage().getBytes(StandardCharsets.UTF_8);
			} catch (XMLStreamException | RuntimeException e) {
				status = 400;
				answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
					+ answer.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(answer);
			out.flush();
			if (shutdown && status == 200)
				standIn.stop();
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("End of request");
			if (c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private byte[] handle(String method, String path, String query, String body) throws Refusal, XMLStreamException, IOException
	{
		boolean put = method.equals("PUT");
		switch (path) {
		case "/correlator/ping":
		case "/component/ping":
			return text("");
		case "/correlator/status":
			return StaxWriterHelper.writeMap("raldemex-response", status());
		case "/correlator/info":
			return StaxWriterHelper.writeMap("raldemex-response", info());
		case "/correlator/killMonitor":
			return text(killMonitor(parse(body).getPropValue("name")));
		case "/component/deepPing":
			return text("true");
		case "/component/name":
			return text(standIn.name);
		case "/component/type":
			return text("correlator");
		case "/component/physicalId":
			return text(standIn.ids.getPhysicalID());
		case "/component/logicalId":
			return text(standIn.ids.getLogicalID());
		case "/component/pid":
			return text(ProcessHandle.current().pid());
		case "/component/hostname":
			return text(InetAddress.getLocalHost().getHostName());
		case "/component/username":
			return text(System.getProperty("user.name"));
		case "/component/directory":
			return text(System.getProperty("user.dir"));
		case "/component/port":
			return text(standIn.getPort());
		case "/component/componentVersion":
			return text(VERSION);
		case "/component/productVersion":
			return text(PRODUCT_VERSION);
		case "/component/buildNumber":
			return text("0");
		case "/component/buildPlatform":
			return text(System.getProperty("os.name") + " " + System.getProperty("os.arch"));
		case "/component/logLevel":
			synchronized (standIn) {
				if (put)
					standIn.logLevel = body;
				return text(standIn.logLevel);
			}
		case "/component/info":
			return StaxWriterHelper.writeMap("raldemex-response", info(query == null ? "" : URLDecoder.decode(query.replaceFirst("^category=", ""), StandardCharsets.UTF_8)));
		case "/component/connections":
			return StaxWriterHelper.writeMap("raldemex-response", connections());
		case "/component/disconnectSender":
		case "/component/disconnectReceiver":
			StaxMap request = parse(body);
			ComponentIDTuple id = new ComponentIDTuple(Long.parseLong(request.getPropValue("physicalId")), Long.parseLong(request.getPropValue("logicalId")));
			boolean dropped = false;
			for (CorrelatorStandIn.Client c : path.endsWith("Sender") ? standIn.senders : standIn.receivers) {
				if (c.clientIds.equals(id)) {
					c.drop(request.getPropValue("reason"));
					dropped = true;
				}
			}
			return text(dropped);
		case "/component/shutdown":
			return text("");
		case "/component/request":
			return text(standIn.doRequest(body));
		default:
			throw new Refusal(404, "No such request: " + method + " " + path);
		}
	}

	private static StaxMap parse(String body) throws XMLStreamException
	{
		return StaxReaderHelper.parseMap(new StringReader(body));
	}

	private static byte[] text(Object value)
	{
		return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
	}

	private String killMonitor(String name) throws Refusal
	{
		synchronized (standIn) {
			if (!standIn.monitors.remove(name))
				throw new Refusal(404, "No monitor named " + name);
		}
		return "";
	}

	/** Every property of the status, computed from the state; the ones it has no source for are 0. */
	StaxMap status()
	{
		StaxMap map = new StaxMap();
		for (String zero : Arrays.asList("numOutEventsQueued", "numOutEventsUnAcked", "numProcesses", "numListeners", "numQueuedFastTrack",
				"numQueuedInput", "numFastTracked", "numEmits", "numSubListeners", "virtualMemorySize", "numSnapshots", "numInputQueuedInput",
				"mostBackedUpICQueueSize", "slowestReceiverQueueSize"))
			map.put(zero, "0");
		synchronized (standIn) {
			map.put("numConsumers", String.valueOf(standIn.receivers.size()));
			map.put("numOutEventsSent", String.valueOf(standIn.eventsSent));
			map.put("uptime", String.valueOf(System.currentTimeMillis() - standIn.started));
			map.put("numMonitors", String.valueOf(standIn.monitors.size()));
			map.put("numJavaApplications", String.valueOf(standIn.javaApplications.size()));
			map.put("numEventTypes", String.valueOf(standIn.eventTypes.size()));
			map.put("numReceived", String.valueOf(standIn.eventsReceived));
			map.put("numProcessed", String.valueOf(standIn.eventsReceived));
			map.put("numContexts", "1");
		}
		map.put("mostBackedUpInputContext", "");
		map.put("slowestReceiver", "");
		return map;
	}

	private static StaxList names(Iterable<String> names)
	{
		StaxList list = new StaxList();
		for (String name : names)
			list.add(new StaxMap().put("name", name));
		return list;
	}

	private static StaxList values(Iterable<String> values)
	{
		StaxList list = new StaxList();
		for (String value : values)
			list.add(value);
		return list;
	}

	StaxMap info()
	{
		StaxMap map = new StaxMap();
		synchronized (standIn) {
			map.put("monitors", names(standIn.monitors));
			map.put("javaApplications", names(standIn.javaApplications));
			map.put("eventTypes", names(standIn.eventTypes));
		}
		map.put("contexts", new StaxList().add(new StaxMap().put("name", "main").put("subMonitors", "0").put("queueSize", "0")));
		StaxList receivers = new StaxList();
		for (CorrelatorStandIn.Outbound r : standIn.receivers) {
			synchronized (r) {
				receivers.add(new StaxMap().put("name", r.processName).put("queueSize", "0").put("address", r.connection.getHost() + ":" + r.connection.getPort())
						.put("channels", values(r.channels)));
			}
		}
		map.put("receivers", receivers);
		map.put("timers", new StaxList());
		map.put("pluginReceivers", new StaxList());
		map.put("aggregates", new StaxList());
		return map;
	}

	/** Information by category: "status" or "system", or both for the empty category. */
	private StaxMap info(String category) throws Refusal
	{
		switch (category) {
		case "status":
			return status();
		case "":
		case "system":
			return (category.isEmpty() ? status() : new StaxMap()).put("java.version", System.getProperty("java.version")).put("os.name", System.getProperty("os.name"))
					.put("availableProcessors", String.valueOf(Runtime.getRuntime().availableProcessors()));
		default:
			throw new Refusal(404, "Unknown information category \"" + category + "\" (known: status, system)");
		}
	}

	private StaxMap connections()
	{
		StaxList senders = new StaxList();
		for (CorrelatorStandIn.Inbound s : standIn.senders)
			senders.add(connection(s));
		StaxList receivers = new StaxList();
		for (CorrelatorStandIn.Outbound r : standIn.receivers) {
			synchronized (r) {
				// A receiver holding the wildcard, the empty channel, is listed with no channels: all of them.
				receivers.add(connection(r).put("slow", "false").put("disconnectIfSlow", String.valueOf(r.disconnectSlow)).put("channels",
						values(r.channels.contains("") ? List.<String>of() : r.channels)));
			}
		}
		return new StaxMap().put("senders", senders).put("receivers", receivers);
	}

	private static StaxMap connection(CorrelatorStandIn.Client c)
	{
		return new StaxMap().put("name", c.processName).put("host", c.connection.getHost()).put("port", String.valueOf(c.connection.getPort()))
				.put("physicalId", String.valueOf(c.clientIds.getPhysicalID())).put("logicalId", String.valueOf(c.clientIds.getLogicalID()));
	}
}
