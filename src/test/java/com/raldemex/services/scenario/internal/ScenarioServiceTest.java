package com.raldemex.services.scenario.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.EngineManagementTest;
import com.raldemex.event.Event;
import com.raldemex.services.event.internal.EventService;
import com.raldemex.services.scenario.DiscoveryStatusEnum;
import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.IllegalCallingThreadException;
import com.raldemex.services.scenario.InstanceStateEnum;
import com.raldemex.services.scenario.InvalidInputParameterException;
import com.raldemex.services.scenario.ParameterTypeEnum;
import com.raldemex.stubs.CorrelatorStandIn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScenarioServiceTest
{
	/**
	 * The discovery test reads this back as inputs limit (long, default 10) and label (string,
	 * default "x") and one output, level (double).
	 */
	public static final String ALARM = "Alarm:limit=long=10,label=string=x:level=double";

	/**
	 * Made anew for each test in start and stopped in stop.
	 */
	CorrelatorStandIn standIn;
	/**
	 * A test may connect more than once, so every event service is kept here to be disposed after
	 * the test.
	 */
	final List<EventService> eventServices = new ArrayList<EventService>();

	/** Records what a listener is told, as "property=value". */
	public static class Changes
	{
		/**
		 * Synchronized because listener calls can come on a thread other than the one that reads
		 * the list in await.
		 */
		public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		public void record(PropertyChangeEvent e)
		{
			// Keeps only the part of the property name after its last dot, since the regex is
			// greedy: a name "a.b.InstanceAdded" with new value "1 (ann)" is recorded as
			// "InstanceAdded=1 (ann)".
			seen.add(e.getPropertyName().replaceFirst(".*\\.", "") + "=" + e.getNewValue());
		}

		public void await(String... expected) throws InterruptedException
		{
			// Polls every 20 ms until as many entries as expected have arrived or 5 seconds pass,
			// then compares the whole list, so extra, missing or misordered entries all fail.
			for (long end = System.currentTimeMillis() + 5000; seen.size() < expected.length && System.currentTimeMillis() < end; )
				Thread.sleep(20);
			assertEquals(Arrays.asList(expected), seen);
		}
	}

	@Before
	public void start() throws Exception
	{
		standIn = new CorrelatorStandIn(0, "scenarios", ALARM, "Empty");
	}

	@After
	public void stop()
	{
		for (EventService s : eventServices)
			s.dispose();
		standIn.stop();
	}

	/** A scenario service over a connected event service of its own. */
	public static ScenarioService connect(int port, List<EventService> services) throws InterruptedException
	{
		EventService eventService = new EventService("localhost", port);
		// The service is listed before the wait, so it is disposed even if it never connects.
		services.add(eventService);
		ScenarioService service = new ScenarioService(eventService, 5000);
		// Waits up to 5 seconds for the connection, but does not fail when it times out.
		for (long end = System.currentTimeMillis() + 5000; !eventService.isConnected() && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		return service;
	}

	/**
	 * Builds a map from alternating name and value arguments, so inputs("limit", 5L) gives
	 * {limit=5}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String name throws
	 * ClassCastException.
	 */
	static Map<String, Object> inputs(Object... pairs)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	public void discoversTheDefinitions() throws Exception
	{
		List<IScenarioDefinition> definitions = connect(standIn.getPort(), eventServices).discover();
		// The definitions come back in the order Alarm, then Empty.
		assertEquals("[Alarm, Empty]", definitions.toString());
		IScenarioDefinition alarm = definitions.get(0);
		assertEquals("Alarm", alarm.getId());
		// The definition string gives no description, so the result is "".
		assertEquals("", alarm.getDescription());
		assertEquals(Arrays.asList("limit", "label"), new ArrayList<String>(alarm.getInputParameterNames()));
		assertEquals(Arrays.asList(ParameterTypeEnum.LONG, ParameterTypeEnum.STRING), alarm.getInputParameterTypes());
		// The defaults are converted to their types, so "10" under long becomes 10L.
		assertEquals(Arrays.asList(10L, "x"), alarm.getInputParameterDefaults());
		assertEquals(Arrays.asList(ParameterTypeEnum.DOUBLE), alarm.getOutputParameterTypes());
		assertTrue(alarm.isOutputParameter("level") && !alarm.isInputParameter("level"));
		// Instance discovery has not been requested yet; compare COMPLETE after requestInstances
		// below.
		assertEquals(DiscoveryStatusEnum.NOT_STARTED, alarm.getDiscoveryStatus());
	}

	@Test
	public void instancesAreCreatedListedEditedAndDeleted() throws Exception
	{
		IScenarioDefinition alarm = connect(standIn.getPort(), eventServices).discover().get(0);
		Changes definitionChanges = new Changes(), valueChanges = new Changes();
		alarm.addListener(definitionChanges::record);
		// Instance 1 has owner "ann" and its own value listener. Unset label keeps its default
		// "x", and the output level starts as null.
		IScenarioInstance first = alarm.createInstance("1", inputs("limit", 5L), "ann", valueChanges::record);
		// A string "7" for a long input is accepted and converted, as the read of 7L from another
		// connection shows.
		IScenarioInstance second = alarm.createInstance("2", inputs("limit", "7"));
		assertEquals(Arrays.asList(first, second), alarm.getInstances());
		assertEquals(Arrays.asList(first), alarm.getInstancesForOwner("ann"));
		// An instance created without an owner is listed under the null owner.
		assertEquals(Arrays.asList(second), alarm.getInstancesForOwner(null));
		assertEquals(Arrays.asList(5L, "x", null), Arrays.asList(first.getValue("limit"), first.getValue("label"), first.getValue("level")));
		assertEquals(InstanceStateEnum.RUNNING_STATE, first.getState());
		assertTrue(valueChanges.seen.contains("limit=5"));

		// A second service on its own connection sees the existing instances only after
		// requestInstances, which also marks discovery COMPLETE.
		IScenarioDefinition seenElsewhere = connect(standIn.getPort(), eventServices).discover().get(0);
		seenElsewhere.requestInstances();
		assertEquals(DiscoveryStatusEnum.COMPLETE, seenElsewhere.getDiscoveryStatus());
		assertEquals(7L, seenElsewhere.getInstance(2).getValue("limit"));

		// Cleared so that only the edit's notifications remain.
		valueChanges.seen.clear();
		first.edit(inputs("label", "y"));
		assertEquals("y", first.getValue("label"));
		// Editing only label reports only label, not the unchanged limit.
		assertEquals(Arrays.asList("label=y"), valueChanges.seen);
		second.delete();
		assertEquals(Arrays.asList(first), alarm.getInstances());
		// The definition events arrive asynchronously, hence await. An owned instance shows as "1
		// (ann)", and an unowned one as just "2".
		definitionChanges.await("InstanceAdded=1 (ann)", "InstanceAdded=2", "InstanceEdited=1 (ann)", "InstanceRemoved=2");
	}

	/**
	 * Passes only when createInstance throws InvalidInputParameterException with exactly this
	 * message; any other exception propagates out of the test.
	 */
	static void assertInvalid(String message, IScenarioDefinition definition, String id, Map<String, Object> inputs) throws Exception
	{
		try {
			definition.createInstance(id, inputs);
			fail();
		} catch (InvalidInputParameterException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void invalidCreationsAreRefused() throws Exception
	{
		IScenarioDefinition alarm = connect(standIn.getPort(), eventServices).discover().get(0);
		// A second discovery over another connection makes instances that alarm did not create
		// itself.
		IScenarioDefinition other = connect(standIn.getPort(), eventServices).discover().get(0);
		other.createInstance("1");
		assertInvalid("An instance id must be a number: one", alarm, "one", inputs());
		assertInvalid("No input named speed in Alarm", alarm, "2", inputs("speed", 1L));
		assertInvalid("Input limit must be a long: many", alarm, "2", inputs("limit", "many"));
		// Id 1 was created through other, so alarm refuses it across connections.
		assertInvalid("Instance 1 of Alarm exists already", alarm, "1", inputs());
		other.createInstance("2");
		assertInvalid("Instance 2 of Alarm exists already", other, "2", inputs());

		List<Object> refused = Collections.synchronizedList(new ArrayList<Object>());
		// When instance 3 is reported, the listener tries to create another instance from inside
		// the notification callback. The class name of whatever is thrown is recorded.
		alarm.addListener(IScenarioDefinition.PROPERTY_INSTANCE_ADDED, e -> {
			try {
				if (((IScenarioInstance) e.getNewValue()).getId() == 3)
					alarm.createInstance("9");
			} catch (IllegalCallingThreadException | InvalidInputParameterException x) {
				refused.add(x.getClass().getSimpleName());
			}
		});
		alarm.createInstance("3");
		// This is checked right after createInstance returns, with no waiting, and expects exactly
		// one refusal of the nested call.
		assertEquals(Arrays.asList("IllegalCallingThreadException"), refused);
	}

	@Test
	public void notificationsChangeInstancesAndFireEvents() throws Exception
	{
		IScenarioDefinition alarm = connect(standIn.getPort(), eventServices).discover().get(0);
		IScenarioInstance instance = alarm.createInstance("1");
		Changes definitionChanges = new Changes(), valueChanges = new Changes();
		PropertyChangeListener listener = definitionChanges::record;
		alarm.addListener(listener);
		// The expected list holds InstanceDied only once, delivered through this property-specific
		// registration.
		alarm.addListener(IScenarioDefinition.PROPERTY_INSTANCE_DIED, listener);
		instance.addListener(valueChanges::record);
		// A separate engine connection injects notifications on the service's notification
		// channel.
		EngineManagement correlator = EngineManagementFactory.connectToEngine("localhost", standIn.getPort(), "notifier");
		try {
			// Three notifications for instance 1 of Alarm, all in state Ended: a state change with
			// an empty output, an update setting level to 2.5, and a died message.
			for (String change : Arrays.asList("ScenarioInstance(\"state\",\"Alarm\",1,\"\",\"Ended\",[\"10\",\"x\"],[\"\"])",
					"ScenarioInstance(\"updated\",\"Alarm\",1,\"\",\"Ended\",[\"10\",\"x\"],[\"2.5\"])",
					"ScenarioInstance(\"died\",\"Alarm\",1,\"\",\"Ended\",[\"10\",\"x\"],[\"2.5\"])"))
				correlator.sendEvents(new Event[] {EngineManagementTest.event(ScenarioService.NOTIFICATION_CHANNEL, change)});
			definitionChanges.await("InstanceStateChanged=1", "InstanceUpdated=1", "InstanceDied=1");
		} finally {
			// Disconnects in finally so that a failing await does not leave the connection open.
			correlator.disconnect();
		}
		assertEquals(InstanceStateEnum.ENDED_STATE, instance.getState());
		// The notified inputs 10 and x equal the defaults, so only level is reported as changed.
		assertEquals(Arrays.asList("level=2.5"), valueChanges.seen);
		// After dying, the definition still hands back the same instance object for id 1.
		assertSame(instance, alarm.getInstance(1));
	}
}
