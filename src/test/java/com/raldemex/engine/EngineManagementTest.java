/*
 * Exercises EngineManagement clients against a CorrelatorStandIn made fresh by start(). Clients
 * opened through connect() are disconnected by stop() before the correlator stops. Tests cover
 * connection state, changes refused on restricted connections, injecting and deleting names,
 * delivery by channel, requests cut off before acknowledgement, and forwarding between
 * correlators. Recorder collects events as "channel:text" and waits for a count; assertThrows
 * demands an EngineException whose message starts with the given text.
 */
package com.raldemex.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.EngineException;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;
import com.raldemex.stubs.CorrelatorStandIn;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EngineManagementTest
{
	/** Collects the events it is sent. */
	public static class Recorder implements EventConsumer
	{
		public final List<String> events = new ArrayList<String>();

		public synchronized void sendEvents(Event[] batch)
		{
			for (Event e : batch)
				events.add(e.getChannel() + ":" + e.getText());
			notifyAll();
		}

		/** Waits up to five seconds for n events and returns what has arrived. */
		public synchronized List<String> await(int n) throws InterruptedException
		{
			// Both the count and the deadline are checked, so on timeout await returns what did
			// arrive and the caller's assertEquals shows the shortfall.
			long end = System.currentTimeMillis() + 5000;
			while (events.size() < n && System.currentTimeMillis() < end)
				wait(100);
			return new ArrayList<String>(events);
		}
	}

	public static Event event(String channel, String text)
	{
		Event e = new Event(text);
		e.setChannel(channel);
		return e;
	}

	CorrelatorStandIn standIn;
	/**
	 * Every client listed here is disconnected in stop(); tests that open clients without
	 * connect() add them by hand.
	 */
	final List<EngineManagement> clients = new ArrayList<EngineManagement>();

	@Before
	public void start() throws Exception
	{
		standIn = new CorrelatorStandIn(0, "test");
	}

	@After
	public void stop() throws Exception
	{
		for (EngineManagement c : clients)
			c.disconnect();
		standIn.stop();
	}

	EngineManagement connect(CorrelatorStandIn to) throws EngineException
	{
		EngineManagement c = EngineManagementFactory.connectToEngine("localhost", to.getPort(), "test client");
		clients.add(c);
		return c;
	}

	static List<String> names(NameInfo[] infos)
	{
		List<String> names = new ArrayList<String>();
		for (NameInfo i : infos)
			names.add(i.getName());
		return names;
	}

	interface Job
	{
		void run() throws Exception;
	}

	static void assertThrows(String messageStart, Job job) throws Exception
	{
		try {
			job.run();
			// fail() throws AssertionError, which the EngineException catch does not take, so a
			// job that completes fails the test.
			fail("expected an EngineException");
		} catch (EngineException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(messageStart));
		}
	}

	@Test
	public void connectsPingsAndDisconnects() throws Exception
	{
		EngineManagement client = connect(standIn);
		assertTrue(client.isConnected());
		client.ping();
		assertEquals("5.3.0.0", client.getEngineVersion());
		long physical = client.getRemotePhysicalComponentID();
		// The two other connect forms, without a process name and with an argument array, must
		// reach the same physical component.
		for (EngineManagement other : Arrays.asList(
				EngineManagementFactory.connectToEngine("localhost", standIn.getPort()),
				EngineManagementFactory.connectToEngine("localhost", standIn.getPort(), "args", new String[] {"x"}))) {
			assertEquals(physical, other.getRemotePhysicalComponentID());
			other.disconnect();
		}
		// Once the correlator stops, the open client must report itself disconnected, and
		// connecting again must fail.
		standIn.stop();
		assertFalse(client.isConnected());
		assertThrows("Failed to connect to engine", () -> connect(standIn));
	}

	@Test
	public void receiveAndMonitorOnlyConnectionsRefuseChanges() throws Exception
	{
		EngineManagement receiveOnly = EngineManagementFactory.connectToEngineReceiveOnly("localhost", standIn.getPort(), "r");
		EngineManagement monitorOnly = EngineManagementFactory.connectToEngineMonitorOnly("localhost", standIn.getPort(), "m");
		clients.add(receiveOnly);
		clients.add(monitorOnly);
		// At this point clients holds only the two restricted connections, so both are checked for
		// every refused change.
		for (EngineManagement c : clients) {
			assertThrows("Cannot inject MonitorScript", () -> c.injectMonitorScript(new MonitorScript("monitor M {}")));
			assertThrows("Cannot delete", () -> c.deleteName("M"));
			assertThrows("Cannot send events", () -> c.sendEvents(new Event[] {event("", "E()")}));
		}
		// Only the receive-only connection may attach a consumer; the returned supplier is
		// disconnected at once.
		receiveOnly.connectEventConsumer(new Recorder(), new String[] {"a"}).disconnect();
		assertThrows("Cannot connect receiver", () -> monitorOnly.connectEventConsumer(new Recorder(), new String[] {"a"}));
	}

	static byte[] jar(String entry) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the JarOutputStream in try-with-resources writes the archive's end records
		// before the bytes are taken; the single entry is empty.
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new ZipEntry(entry));
		}
		return bytes.toByteArray();
	}

	@Test
	public void injectedNamesAppearAndRejectionsCarryTheMessage() throws Exception
	{
		EngineManagement client = connect(standIn);
		assertEquals(0, client.injectMonitorScript(new MonitorScript("event Tick { integer i; }")).length);
		client.injectMonitorScript(new MonitorScript("monitor Counter { on all Tick() { } }"), "counter.mon");
		client.injectJava(jar("app/Main.class"));
		client.injectCDP(new byte[] {1, 2}, "lib.cdp");
		EngineInfo info = client.inspectEngine();
		// The CDP appears among monitors under its file name, and the class entry app/Main.class
		// is reported as application app.Main.
		assertEquals(Arrays.asList("Counter", "lib.cdp"), names(info.getMonitors()));
		assertEquals(Arrays.asList("Tick"), names(info.getEventTypes()));
		assertEquals(Arrays.asList("app.Main"), names(info.getJavaApplications()));
		assertThrows("Parse error: unbalanced braces", () -> client.injectMonitorScript(new MonitorScript("monitor Broken {")));
		assertThrows("Not a Java application", () -> client.injectJava(new byte[] {1, 2, 3}));
	}

	@Test
	public void deletedNamesDisappear() throws Exception
	{
		EngineManagement client = connect(standIn);
		client.injectMonitorScript(new MonitorScript("event A {} event B {} monitor MA {} monitor MB {} monitor K {}"));
		// Here "M." is expected to remove both MA and MB; with A force-deleted and K killed, only
		// event type B and no monitors remain.
		client.deleteName("M.");
		client.forceDeleteName("A");
		client.killName("K");
		assertEquals(Arrays.asList("B"), names(client.inspectEngine().getEventTypes()));
		assertEquals(0, client.inspectEngine().getNumMonitors());
		assertThrows("No name matches Nothing", () -> client.deleteName("Nothing"));
		assertThrows("No monitor named K", () -> client.killName("K"));
		client.deleteAll();
		assertEquals(0, client.inspectEngine().getNumEventTypes());
	}

	@Test
	public void sentEventsReachConsumersOfTheirChannel() throws Exception
	{
		EngineManagement sender = connect(standIn), receiver = connect(standIn);
		Recorder onA = new Recorder(), onB = new Recorder();
		EventSupplier supplier = receiver.connectEventConsumer(onA, new String[] {"a"});
		receiver.connectEventConsumer(onB, new String[] {"b"});
		// E(2) is on channel c, which nothing consumes; the three events on a must reach onA in
		// send order.
		sender.sendEvents(new Event[] {event("a", "E(1)"), event("c", "E(2)")});
		sender.sendEvents(new Event[] {event("a", "E(\"x y\")")});
		sender.flushEvents();
		sender.sendEventsNoBatching(new Event[] {event("a", "E(3)")});
		assertEquals(Arrays.asList("a:E(1)", "a:E(\"x y\")", "a:E(3)"), onA.await(3));
		EngineStatus status = sender.getStatus();
		// Four events were sent in all; only the three on channel a went out to a consumer.
		assertEquals(4, status.getNumReceived());
		assertEquals(3, status.getNumOutEventsSent());
		assertEquals(1, status.getNumConsumers());

		// After onA's supplier disconnects, only E(5) on b is delivered; awaiting onB first lets
		// that batch arrive before onA is recounted.
		supplier.disconnect();
		sender.sendEventsNoBatching(new Event[] {event("a", "E(4)"), event("b", "E(5)")});
		assertEquals(Arrays.asList("b:E(5)"), onB.await(1));
		assertEquals(3, onA.events.size());
	}

	@Test
	public void anInjectOrSendCutOffBeforeItsAckFails() throws Exception
	{
		EngineManagement injector = connect(standIn), sender = connect(standIn);
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Object>> waits = new ArrayList<Future<Object>>();
		// Holding the stand-in keeps it from executing either before it stops.
		synchronized (standIn) {
			waits.add(pool.submit(() -> injector.injectMonitorScript(new MonitorScript("event Tick {}"))));
			waits.add(pool.submit(() -> { sender.sendEventsNoBatching(new Event[] {event("a", "E()")}); return null; }));
			// Gives both tasks time to send their requests and start waiting for acknowledgements
			// before the correlator stops.
			Thread.sleep(500);
			standIn.stop();
		}
		// Each request must end in an EngineException, which get() surfaces as the
		// ExecutionException's cause; returning normally would mean it was treated as
		// acknowledged.
		for (Future<Object> wait : waits) {
			try {
				wait.get(10, TimeUnit.SECONDS);
				fail("returned as if acknowledged");
			} catch (ExecutionException e) {
				assertTrue(e.getCause() instanceof EngineException);
			}
		}
		pool.shutdown();
	}

	@Test
	public void attachedCorrelatorsPassEventsOn() throws Exception
	{
		// A second correlator is the receiving side; teardown only stops standIn, so this one is
		// stopped in the finally block.
		CorrelatorStandIn second = new CorrelatorStandIn(0, "second");
		try {
			EngineManagement first = connect(standIn), target = connect(second);
			Recorder recorder = new Recorder();
			target.connectEventConsumer(recorder, new String[] {"a", "b"});
			// Attaching by client for a and by host and port for b forwards E(1) and E(2), but not
			// E(3) on c.
			target.attachAsEventConsumerTo(first, new String[] {"a"});
			target.attachAsEventConsumerTo("localhost", standIn.getPort(), new String[] {"b"}, false, ConnectMode.PARALLEL);
			first.sendEventsNoBatching(new Event[] {event("a", "E(1)"), event("b", "E(2)"), event("c", "E(3)")});
			assertEquals(Arrays.asList("a:E(1)", "b:E(2)"), recorder.await(2));

			target.detachAsEventConsumerFrom(first, new String[] {"a"});
			target.detachAsEventConsumerFrom("localhost", standIn.getPort(), new String[] {"b"}, ConnectMode.PARALLEL);
			// With both attachments removed, E(4) must not be forwarded.
			first.sendEventsNoBatching(new Event[] {event("a", "E(4)")});
			// The persistent connection subscribes to b alone, so of the next two events only E(6)
			// arrives.
			target.setPersistentReceiveConnections(new EngineConnection("localhost", standIn.getPort(), "b"));
			first.sendEventsNoBatching(new Event[] {event("a", "E(5)"), event("b", "E(6)")});
			assertEquals(Arrays.asList("a:E(1)", "b:E(2)", "b:E(6)"), recorder.await(3));
			// The first receiver reported for target carries channels a and b, matching the
			// recorder's subscription.
			assertArrayEquals(new String[] {"a", "b"}, target.inspectEngine().getReceivers()[0].getChannels());
		} finally {
			second.stop();
		}
	}
}
