package com.raldemex.engine.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.EngineManagementTest;
import com.raldemex.engine.EngineManagementTest.Recorder;
import com.raldemex.event.Event;
import com.raldemex.stubs.CorrelatorStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class EngineClientBeanTest
{
	CorrelatorStandIn standIn;
	final EngineClientBean bean = new EngineClientBean();

	@After
	public void stop()
	{
		bean.dispose();
		standIn.stop();
	}

	/** Waits up to five seconds for the list to hold the expected values. */
	static void await(List<Object> changes, Object... expected) throws InterruptedException
	{
		// Polls every 20 ms until as many values have arrived as are expected, or five seconds
		// pass. The exact comparison then fails on missing, extra or out-of-order changes.
		for (long end = System.currentTimeMillis() + 5000; changes.size() < expected.length && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		assertEquals(Arrays.asList(expected), changes);
	}

	@Test
	public void consumersFollowTheConnection() throws Exception
	{
		standIn = new CorrelatorStandIn(0, "bean");
		int port = standIn.getPort();
		List<Object> changes = Collections.synchronizedList(new ArrayList<Object>());
		bean.addPropertyChangeListener(EngineClientBean.PROPERTY_ALL_CONSUMERS_CONNECTED, e -> changes.add(e.getNewValue()));
		bean.setConnectionPollingInterval(50);
		bean.setPort(port);
		Recorder onA = new Recorder(), onB = new Recorder();
		bean.addConsumer(onA, "a");
		bean.connectInBackground();
		await(changes, true);
		// The assertion right after expects that adding a consumer while connected leaves the bean
		// fully connected at once.
		bean.addConsumer(onB, "b");
		assertTrue(bean.isAllConsumersConnected() && bean.isBeanConnected());

		EngineManagement other = EngineManagementFactory.connectToEngine("localhost", port, "other");
		other.sendEventsNoBatching(new Event[] {EngineManagementTest.event("a", "E(1)"), EngineManagementTest.event("b", "E(2)")});
		assertEquals(Arrays.asList("a:E(1)"), onA.await(1));
		assertEquals(Arrays.asList("b:E(2)"), onB.await(1));
		other.disconnect();

		standIn.stop();
		await(changes, true, false);
		bean.connectInBackground();
		standIn = new CorrelatorStandIn(port, "back");
		await(changes, true, false, true);

		Recorder receiver = new Recorder();
		EngineManagement listener = EngineManagementFactory.connectToEngine("localhost", port, "listener");
		listener.connectEventConsumer(receiver, new String[] {"c"});
		bean.sendEvents(true, EngineManagementTest.event("c", "E(3)"));
		assertEquals(1, listener.getStatus().getNumReceived());
		assertEquals(Arrays.asList("c:E(3)"), receiver.await(1));
		listener.disconnect();
	}
}
