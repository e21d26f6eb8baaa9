package com.raldemex.services.event.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.EngineManagementTest;
import com.raldemex.engine.EngineManagementTest.Recorder;
import com.raldemex.event.Event;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.stubs.CorrelatorStandIn;
import com.raldemex.util.CompoundRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventServiceTest
{
	CorrelatorStandIn standIn;
	EngineManagement other;

	@Before
	public void start() throws Exception
	{
		standIn = new CorrelatorStandIn(0, "events");
		other = EngineManagementFactory.connectToEngine("localhost", standIn.getPort(), "other");
	}

	@After
	public void stop() throws Exception
	{
		other.disconnect();
		standIn.stop();
	}

	static void awaitConnected(List<Object> changes, Object... expected) throws InterruptedException
	{
		// Polls in 20 ms steps for up to ten seconds, then compares all recorded connected values
		// exactly.
		for (long end = System.currentTimeMillis() + 10000; changes.size() < expected.length && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		assertEquals(Arrays.asList(expected), changes);
	}

	@Test
	public void channelsDeliverAndTheServiceReconnects() throws Exception
	{
		EventService service = new EventService("localhost", standIn.getPort());
		List<Object> changes = Collections.synchronizedList(new ArrayList<Object>());
		service.addPropertyChangeListener(IEventService.PROPERTY_CONNECTED, e -> changes.add(e.getNewValue()));
		// Channel names are matched as a set: comma- or space-separated names, in any order,
		// resolve to the same channel object.
		IEventServiceChannel channel = service.addChannel("b, a", null);
		assertSame(channel, service.addChannel("a b", null));
		assertSame(channel, service.getChannel("a,b"));
		awaitConnected(changes, true);
		assertTrue(service.isConnected());
		Recorder listener = new Recorder();
		channel.addEventListener(listener);
		try {
			// A null channel name is rejected with CompoundRuntimeException.
			service.addChannel(null, null);
			fail();
		} catch (CompoundRuntimeException e) {
			// expected
		}

		// Only the events on a and b reach the listener; c is not part of this channel.
		other.sendEventsNoBatching(new Event[] {EngineManagementTest.event("a", "E(1)"), EngineManagementTest.event("c", "E(2)"), EngineManagementTest.event("b", "E(3)")});
		assertEquals(Arrays.asList("a:E(1)", "b:E(3)"), listener.await(2));

		Recorder onC = new Recorder();
		other.connectEventConsumer(onC, new String[] {"c"});
		service.sendEvent(EngineManagementTest.event("c", "E(4)"));
		assertEquals(Arrays.asList("c:E(4)"), onC.await(1));

		int port = standIn.getPort();
		other.disconnect();
		standIn.stop();
		awaitConnected(changes, true, false);
		standIn = new CorrelatorStandIn(port, "back");
		awaitConnected(changes, true, false, true);
		other = EngineManagementFactory.connectToEngine("localhost", port, "other");
		other.sendEventsNoBatching(new Event[] {EngineManagementTest.event("a", "E(5)")});
		// The channel and its listener survive the restart, so E(5) must arrive as the listener's
		// third event.
		assertEquals("a:E(5)", listener.await(3).get(2));

		service.removeChannel("a, b");
		assertNull(service.getChannel("a b"));
		Recorder onZ = new Recorder();
		service.addChannel("z", null).addEventListener(onZ);
		// After removal, an event on a no longer reaches the old listener, which stays at three
		// events, while z reaches the new channel.
		other.sendEventsNoBatching(new Event[] {EngineManagementTest.event("a", "E(6)"), EngineManagementTest.event("z", "E(7)")});
		assertEquals(1, onZ.await(1).size());
		assertEquals(3, listener.events.size());

		// After dispose the service reports destroyed, has no engine client and refuses new
		// channels.
		service.dispose();
		assertTrue(service.isDestroyed());
		assertNull(service.getEngineClient());
		assertFalse(service.isConnected());
		try {
			service.addChannel("a", null);
			fail();
		} catch (CompoundRuntimeException e) {
			// expected
		}
	}
}
