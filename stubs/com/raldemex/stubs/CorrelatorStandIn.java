/*
 * A stand-in for the event correlator, a server this machine lacks, so that the client library
 * runs against something real. It runs no EPL. It speaks the project's own messaging protocol
 * (transport.rpc) and management HTTP on one port, records what is injected, routes events between
 * connected clients by channel, and attaches to other correlators through the project's own client.
 */
package com.raldemex.stubs;

import com.raldemex.EngineException;
import com.raldemex.correlator.corba.SimpleMessageStore;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventMessage;
import com.raldemex.message.EventSeq;
import com.raldemex.message.InjectFragment;
import com.raldemex.message.Message;
import com.raldemex.message.MessagingException;
import com.raldemex.services.scenario.internal.ScenarioService;
import com.raldemex.transport.rpc.Connection;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.Counter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The correlator stand-in: {@code java -cp target/classes:target/test-classes
 * com.raldemex.stubs.CorrelatorStandIn -p 15903 [-N name] [-s scenario]...} listens on localhost
 * (port 0 picks a free one) and serves the scenario definitions given with -s.
 */
public class CorrelatorStandIn
{
	private static final Pattern DECLARATION = Pattern.compile("\\b(monitor|event)\\s+([A-Za-z_][\\w.]*)");

	final ServerSocket server;
	final ComponentIDTuple ids = new ComponentIDTuple(Counter.generateUID(), 1);
	final long started = System.currentTimeMillis();
	final String name;
	private final StandInHttp http = new StandInHttp(this);
	private final StandInScenarios scenarios;
	private long nextLogicalId = 2;
	private volatile boolean stopped;

	// The recorded state, guarded by this.
	final Set<String> monitors = new TreeSet<String>();
	final Set<String> eventTypes = new TreeSet<String>();
	final Set<String> javaApplications = new TreeSet<String>();
	long eventsReceived;
	long eventsSent;
	String logLevel = "INFO";
	final Map<String, Attachment> attachments = new HashMap<String, Attachment>();

	/** Clients that send to this correlator, and clients that receive from it. */
	final List<Inbound> senders = new CopyOnWriteArrayList<Inbound>();
	final List<Outbound> receivers = new CopyOnWriteArrayList<Outbound>();
	private final Set<Connection> controls = new HashSet<Connection>();

	/**
	 * @param scenarios the scenario definitions it serves, in the form StandInScenarios describes
	 */
	public CorrelatorStandIn(int port, String name, String... scenarios) throws IOException
	{
		this.name = name;
		this.scenarios = new StandInScenarios(scenarios);
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "Correlator stand-in on port " + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public boolean isStopped()
	{
		return stopped;
	}

	/**
	 * Stops as a process would: the port and every connection close, and attachments end.
	 */
	public void stop()
	{
		stopped = true;
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		for (Inbound s : senders)
			s.connection.close();
		for (Outbound r : receivers)
			r.connection.close();
		synchronized (this) {
			for (Connection c : controls)
				c.close();
			for (Attachment a : attachments.values())
				a.close();
			attachments.clear();
			notifyAll();
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = EngineManagementFactory.DEFAULT_PORT;
		String name = "correlator";
		List<String> scenarios = new ArrayList<String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-p"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-N"))
				name = args[i + 1];
			else if (args[i].equals("-s"))
				scenarios.add(args[i + 1]);
		}
		CorrelatorStandIn standIn = new CorrelatorStandIn(port, name, scenarios.toArray(new String[0]));
		System.out.println("Correlator stand-in " + name + " listening on localhost:" + standIn.getPort());
		synchronized (standIn) {
			while (!standIn.stopped)
				standIn.wait();
		}
	}

	private void accept()
	{
		while (!stopped) {
			try {
				Socket socket = server.accept();
				// A connection can still be accepted while stop() closes the port.
				if (stopped) {
					socket.close();
					break;
				}
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "Correlator stand-in connection " + socket.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// the server socket closed
			}
		}
	}

	/**
	 * Tells a messaging connection, which opens with the magic number, from an HTTP request.
	 */
	private void serve(Socket socket)
	{
		try {
			BufferedInputStream raw = new BufferedInputStream(socket.getInputStream());
			raw.mark(4);
			byte[] head = raw.readNBytes(4);
			if (head.length == 4 && ByteBuffer.wrap(head).getInt() == Connection.MAGIC) {
				InputStream in = new InputStream(raw);
				short kind = in.getInt8();
				if (kind == Connection.KIND_CONTROL)
					control(new Connection(socket, in));
				else if (kind == Connection.KIND_SENDER)
					new Inbound(new MessageConnection(socket, in));
				else if (kind == Connection.KIND_RECEIVER)
					new Outbound(new MessageConnection(socket, in));
				else
					socket.close();
			} else {
				raw.reset();
				http.serve(socket, raw);
			}
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e1) {
				// already closed
			}
		}
	}

	private void control(Connection connection) throws IOException
	{
		synchronized (this) {
			controls.add(connection);
		}
		try {
			InputStream in = connection.getInput();
			OutputStream out = connection.getOutput();
			in.getNullTerminatedStringWithLenPrefix(4);
			out.putUInt64(ids.getPhysicalID());
			out.putUInt64(ids.getLogicalID());
			out.flush();
			while (true) {
				short op = in.getInt8();
				if (op == ControlConnection.PING)
					out.putUInt64(ids.getPhysicalID());
				else if (op == ControlConnection.IS_RECEIVER || op == ControlConnection.IS_SENDER)
					out.putBool(true);
				else
					throw new IOException("Unknown control request " + op);
				out.flush();
			}
		} finally {
			connection.close();
			synchronized (this) {
				controls.remove(connection);
			}
		}
	}

	/**
	 * What every message connection has: the client's ids, process name and the ids this side
	 * gives the connection.
	 */
	abstract class Client implements MessageConnection.Handler
	{
		final MessageConnection connection;
		final ComponentIDTuple clientIds;
		final String processName;
		final ComponentIDTuple localIds;
		final Set<String> channels = new TreeSet<String>();

		Client(MessageConnection connection) throws IOException
		{
			this.connection = connection;
			InputStream in = connection.getInput();
			clientIds = new ComponentIDTuple(in.getUInt64(), in.getUInt64());
			processName = in.getNullTerminatedStringWithLenPrefix(4);
			channels.addAll(Arrays.asList(in.getStrings()));
			synchronized (CorrelatorStandIn.this) {
				localIds = new ComponentIDTuple(ids.getPhysicalID(), nextLogicalId++);
			}
		}

		/** Answers the handshake as accepted, with this side's ids and name. */
		void accept(OutputStream out) throws IOException
		{
			out.putBool(true);
			out.putUInt64(localIds.getPhysicalID());
			out.putUInt64(localIds.getLogicalID());
			out.putNullTerminatedStringWithLenPrefix(4, name);
		}

		public void onDisconnect(boolean clean, String reason)
		{
			remove();
		}

		public void onConnectionLost(String reason)
		{
			remove();
		}

		/** Drops the connection, as when it is disconnected by component id. */
		void drop(String reason)
		{
			connection.disconnect(false, reason);
			remove();
		}

		abstract void remove();
	}

	/**
	 * A client that sends to this correlator's receiver: its messages are executed and acked.
	 */
	class Inbound extends Client
	{
		Inbound(MessageConnection connection) throws IOException
		{
			super(connection);
			connection.getInput().getBool(); // faultTolerantSender
			OutputStream out = connection.getOutput();
			accept(out);
			out.putBool(false); // disconnectIfSlow
			out.putBool(false); // faultTolerant
			out.putBool(false); // needsReplay
			out.putUInt64(0);
			out.flush();
			senders.add(this);
			connection.start(this);
		}

		public void onMessage(Message message, boolean requestAck) throws MessagingException
		{
			String error = execute(message);
			if (error != null)
				connection.sendError(message.getLastSequenceNumber(), 3, error);
			connection.sendAck(message.getLastSequenceNumber(), false, 0);
		}

		void remove()
		{
			senders.remove(this);
		}
	}

	/**
	 * A client that receives from this correlator's sender, on the channels it subscribes to.
	 */
	class Outbound extends Client
	{
		final boolean disconnectSlow;
		private final SimpleMessageStore pending = new SimpleMessageStore();
		private long nextSequenceNum = 1;

		Outbound(MessageConnection connection) throws IOException
		{
			super(connection);
			InputStream in = connection.getInput();
			disconnectSlow = in.getBool();
			in.getBool(); // faultTolerant
			in.getBool(); // needsReplay
			in.getUInt64(); // replay timestamp
			// Listed before the client hears that it is connected, so that what is routed from
			// then on reaches it.
			OutputStream out = connection.getOutput();
			synchronized (out) {
				accept(out);
				out.putBool(false); // faultTolerant
				receivers.add(this);
				out.flush();
			}
			connection.start(this);
		}

		/** An event on a hidden channel goes only to an exact subscription. */
		synchronized boolean wants(EventMessage event)
		{
			return channels.contains(event.getChannel()) || (channels.contains("") && !event.getIsHiddenChannel());
		}

		/** Sends the events that the client wants, numbered in this connection's own sequence. */
		synchronized void send(EventSeq events)
		{
			EventSeq wanted = new EventSeq(events.number);
			for (int i = 0; i < events.number; i++)
				if (wants(events.events[i]))
					wanted.appendEventMessage(events.events[i]);
			if (wanted.number == 0)
				return;
			Message message = new Message(nextSequenceNum, wanted);
			nextSequenceNum += wanted.number;
			pending.put(message);
			synchronized (CorrelatorStandIn.this) {
				eventsSent += wanted.number;
			}
			try {
				connection.sendMessage(message, true);
			} catch (MessagingException e) {
				remove();
			}
		}

		/** An ack drops what it covers; a nack resends what is unacknowledged. */
		public synchronized void onAck(long sequenceNum, boolean nack, long lowestToReplay) throws MessagingException
		{
			if (!nack) {
				pending.gc(sequenceNum);
				return;
			}
			long[] replayed = {lowestToReplay};
			Message[] messages = new Message[100];
			int count;
			while (replayed[0] <= sequenceNum && (count = pending.replay(messages, messages.length, replayed[0], replayed)) > 0) {
				count = Message.merge(messages, count);
				for (int i = 0; i < count; i++)
					connection.sendMessage(messages[i], true);
			}
		}

		public synchronized void onChannels(short op, String[] list)
		{
			if (op == MessageConnection.ADD_CHANNELS)
				channels.addAll(Arrays.asList(list));
			else if (op == MessageConnection.REMOVE_CHANNELS)
				channels.removeAll(Arrays.asList(list));
			else
				channels.clear();
		}

		void remove()
		{
			receivers.remove(this);
		}
	}

	/**
	 * Carries out one message from a client; returns the error to report, or null.
	 */
	String execute(Message message)
	{
		int type = message.getType();
		if (type == 0) {
			synchronized (this) {
				eventsReceived += message.getEventSeq().getNumber();
			}
			route(message.getEventSeq());
			EventSeq events = message.getEventSeq(), notifications = new EventSeq(0);
			for (int i = 0; i < events.number; i++) {
				if (!events.events[i].getChannel().equals(ScenarioService.REQUEST_CHANNEL))
					continue;
				try {
					for (String text : scenarios.handle(events.events[i].getEvent()))
						notifications.appendEventMessage(new EventMessage(text, ScenarioService.NOTIFICATION_CHANNEL));
				} catch (RuntimeException e) {
					// not a scenario request: it was routed like any event
				}
			}
			route(notifications);
			return null;
		}
		synchronized (this) {
			switch (type) {
			case 1:
				return injectMonitor(new String(message.getInjectFragment().getData(), StandardCharsets.UTF_8));
			case 2:
				return injectJava(message.getInjectFragment().getData());
			case 3:
			case 4:
				return deleteName(message.getName());
			case 5:
				monitors.clear();
				eventTypes.clear();
				javaApplications.clear();
				return null;
			case 6:
				InjectFragment cdp = message.getInjectFragment();
				monitors.add(cdp.getFilename() != null ? cdp.getFilename() : "cdp-" + message.getFirstSequenceNumber());
				return null;
			default:
				return "Unknown message type " + type;
			}
		}
	}

	/** Hands the events to every receiver that wants some of them. */
	void route(EventSeq events)
	{
		for (Outbound r : receivers)
			r.send(events);
	}

	private String injectMonitor(String text)
	{
		int depth = 0;
		for (char c : text.toCharArray()) {
			depth += c == '{' ? 1 : c == '}' ? -1 : 0;
			if (depth < 0)
				break;
		}
		if (depth != 0)
			return "Parse error: unbalanced braces";
		List<String[]> declared = new ArrayList<String[]>();
		for (Matcher m = DECLARATION.matcher(text); m.find(); )
			declared.add(new String[] {m.group(1), m.group(2)});
		if (declared.isEmpty())
			return "Parse error: no monitor or event declared";
		for (String[] d : declared)
			(d[0].equals("monitor") ? monitors : eventTypes).add(d[1]);
		return null;
	}

	/** A jar is recorded under the name of its first class, or of its first entry. */
	private String injectJava(byte[] jar)
	{
		try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
			String first = null;
			for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
				if (e.getName().endsWith(".class")) {
					first = e.getName().replace(".class", "").replace('/', '.');
					break;
				}
				if (first == null)
					first = e.getName();
			}
			if (first == null)
				return "Not a Java application: the jar has no entries";
			javaApplications.add(first);
			return null;
		} catch (IOException e) {
			return "Not a jar: " + e.getMessage();
		}
	}

	private String deleteName(String regex)
	{
		Pattern pattern;
		try {
			pattern = Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			return "Invalid name: " + e.getMessage();
		}
		int removed = 0;
		for (Set<String> names : List.of(monitors, eventTypes, javaApplications)) {
			for (Iterator<String> it = names.iterator(); it.hasNext(); ) {
				if (pattern.matcher(it.next()).matches()) {
					it.remove();
					removed++;
				}
			}
		}
		return removed == 0 ? "No name matches " + regex : null;
	}

	/**
	 * A connection to another correlator, on whose channels this one receives events and routes
	 * them as its own.
	 */
	class Attachment implements EventConsumer
	{
		final EngineManagement engine;
		final Map<String, EventSupplier> suppliers = new HashMap<String, EventSupplier>();

		Attachment(String host, int port) throws EngineException
		{
			engine = EngineManagementFactory.connectToEngineReceiveOnly(host, port, name);
		}

		void add(List<String> channels) throws EngineException
		{
			for (String channel : channels)
				if (!suppliers.containsKey(channel))
					suppliers.put(channel, engine.connectEventConsumer(this, new String[] {channel}));
		}

		void remove(List<String> channels) throws EngineException
		{
			for (String channel : channels) {
				EventSupplier supplier = suppliers.remove(channel);
				if (supplier != null)
					supplier.disconnect();
			}
		}

		void close()
		{
			try {
				remove(new ArrayList<String>(suppliers.keySet()));
				engine.disconnect();
			} catch (EngineException e) {
				// the other correlator has gone already
			}
		}

		public void sendEvents(Event[] events)
		{
			EventSeq seq = new EventSeq(events.length);
			for (Event e : events)
				seq.appendEventMessage(new EventMessage(e.getText(), e.getChannel()));
			synchronized (CorrelatorStandIn.this) {
				eventsReceived += events.length;
			}
			route(seq);
		}
	}

	/**
	 * A generic management request: addReceiveConnection and removeReceiveConnection ("host
	 * [disconnectSlow] [parallel] port channel...") and setReceiveConnections (one "host port
	 * channel..." line a connection). Channels are escaped as CorrelatorManagement_TCP does; none, or
	 * an empty one, means every channel. Returns "" on success and the error otherwise.
	 */
	synchronized String doRequest(String request)
	{
		int space = request.indexOf(' ');
		String command = space < 0 ? request : request.substring(0, space);
		String rest = space < 0 ? "" : request.substring(space + 1);
		try {
			switch (command) {
			case "addReceiveConnection":
			case "removeReceiveConnection":
				List<String> words = new ArrayList<String>(Arrays.asList(rest.split(" ", -1)));
				String host = words.remove(0);
				words.remove("disconnectSlow");
				words.remove("parallel");
				String key = host + ":" + Integer.parseInt(words.remove(0));
				List<String> channels = unescape(words);
				Attachment attachment = attachments.get(key);
				if (command.startsWith("add")) {
					if (attachment == null)
						attachments.put(key, attachment = new Attachment(host, Integer.parseInt(key.substring(host.length() + 1))));
					attachment.add(channels.isEmpty() ? List.of("") : channels);
				} else if (attachment == null) {
					return "Not receiving from " + key;
				} else if (words.isEmpty()) {
					attachments.remove(key).close();
				} else {
					attachment.remove(channels);
				}
				return "";
			case "setReceiveConnections":
				for (Attachment a : attachments.values())
					a.close();
				attachments.clear();
				for (String line : rest.split("\n")) {
					if (line.isEmpty())
						continue;
					List<String> fields = new ArrayList<String>(Arrays.asList(line.split(" ", -1)));
					String h = fields.remove(0);
					int port = Integer.parseInt(fields.remove(0));
					Attachment a = new Attachment(h, port);
					attachments.put(h + ":" + port, a);
					a.add(fields.isEmpty() ? List.of("") : unescape(fields));
				}
				return "";
			default:
				return "Unknown request: " + command;
			}
		} catch (Exception e) {
			return "Request failed: " + e.getMessage();
		}
	}

	/** Undoes CorrelatorManagement_TCP.escapeChannel. */
	private static List<String> unescape(List<String> channels)
	{
		List<String> result = new ArrayList<String>();
		for (String c : channels) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < c.length(); i++) {
				char ch = c.charAt(i);
				if (ch != '\\' || i + 1 == c.length()) {
					b.append(ch);
				} else if (c.charAt(++i) == 'n') {
					b.append('\n');
				} else if (c.charAt(i) == 'x') {
					b.append((char) Integer.parseInt(c.substring(i + 1, i + 3), 16));
					i += 2;
				} else {
					b.append(c.charAt(i));
				}
			}
			result.add(b.toString());
		}
		return result;
	}
}
