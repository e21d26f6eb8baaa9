package com.raldemex.services.scenario.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.EngineManagementTest;
import com.raldemex.event.Event;
import com.raldemex.services.event.internal.EventService;
import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.internal.ScenarioService;
import com.raldemex.services.scenario.internal.ScenarioServiceTest;
import com.raldemex.stubs.CorrelatorStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScenarioBrowserTest
{
	CorrelatorStandIn standIn;
	/**
	 * Filled by ScenarioServiceTest.connect, so stop() can dispose every event service it opened.
	 */
	final List<EventService> eventServices = new ArrayList<EventService>();
	ScenarioService service;
	IScenarioDefinition alarm;
	MainFrame frame;

	@Before
	public void start() throws Exception
	{
		standIn = new CorrelatorStandIn(0, "browser", ScenarioServiceTest.ALARM);
		service = ScenarioServiceTest.connect(standIn.getPort(), eventServices);
		alarm = service.discover().get(0);
		// Instance 1 gets limit 5 and ann, which the window test uses to tell the two instances
		// apart.
		alarm.createInstance("1", Collections.singletonMap("limit", 5L), "ann", null);
		alarm.createInstance("2");
		frame = onEdt(() -> new MainFrame(service));
	}

	@After
	public void stop() throws Exception
	{
		onEdt(() -> {
			frame.dispose();
			return null;
		});
		for (EventService s : eventServices)
			s.dispose();
		standIn.stop();
	}

	static <T> T onEdt(Callable<T> job) throws Exception
	{
		// The list carries the result out of the lambda. invokeAndWait blocks until the job has
		// run, so get(0) is set unless the job threw; a checked exception is rethrown unchecked.
		List<T> result = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(job.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 20 ms for up to five seconds, then checks once more so that a condition that
		// never held fails the test.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	/** Every component of a kind under the container, in order. */
	static <T> List<T> find(Container container, Class<T> kind)
	{
		List<T> found = new ArrayList<T>();
		// Searches depth-first in child order. The container itself is not checked, and a match
		// that is also a container is searched too.
		for (Component c : container.getComponents()) {
			if (kind.isInstance(c))
				found.add(kind.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, kind));
		}
		return found;
	}

	static List<String> labels(Container container)
	{
		List<String> texts = new ArrayList<String>();
		for (JLabel l : find(container, JLabel.class))
			texts.add(l.getText());
		return texts;
	}

	static AbstractButton button(Container container, String text)
	{
		for (AbstractButton b : find(container, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("No button " + text);
	}

	static String stateOf(InstancePanel panel)
	{
		List<String> texts = labels(panel);
		// Relies on the value label coming right after the "State:" label in tree order.
		return texts.get(texts.indexOf("State:") + 1);
	}

	void notify(String change, long id, String state, String level) throws Exception
	{
		EngineManagement correlator = EngineManagementFactory.connectToEngine("localhost", standIn.getPort(), "notifier");
		// Fields are the change kind, scenario name, instance id, an empty string and the state,
		// followed by two string lists; the second list carries the level the panel shows.
		correlator.sendEventsNoBatching(new Event[] {EngineManagementTest.event(ScenarioService.NOTIFICATION_CHANNEL,
				"ScenarioInstance(\"" + change + "\",\"Alarm\"," + id + ",\"\",\"" + state + "\",[\"5\",\"x\"],[\"" + level + "\"])")});
		correlator.disconnect();
	}

	@Test
	public void panelShowsTheInstanceAndFollowsOnlyItsState() throws Exception
	{
		InstancePanel panel = onEdt(() -> new InstancePanel(frame));
		IScenarioInstance first = alarm.getInstance(1);
		panel.setInstance(first);
		List<String> texts = labels(panel);
		// Instance 1 was created with only limit set, so level shows as null.
		assertTrue(texts.toString(), texts.containsAll(List.of("Alarm", "1", "ann", "Running", "limit:", "5", "label:", "x", "level:", "null")));

		// The Failed state is sent for instance 2, so once the panel shows instance 1's update of
		// 2.5 it must still read Running.
		notify("state", 2, "Failed", "");
		notify("updated", 1, "Running", "2.5");
		waitFor(() -> labels(panel).contains("2.5"));
		assertEquals("Running", stateOf(panel));
		notify("state", 1, "Ended", "2.5");
		waitFor(() -> stateOf(panel).equals("Ended"));
		// Once the instance has ended, editing is disabled.
		assertFalse(button(panel, "Edit...").isEnabled());
	}

	@Test
	public void windowListsEditsAndDeletesInstances() throws Exception
	{
		JList<?> instances = onEdt(() -> {
			frame.refresh();
			// Selecting the first entry of the first list fills the second list with Alarm's two
			// instances.
			find(frame.getContentPane(), JList.class).get(0).setSelectedIndex(0);
			return find(frame.getContentPane(), JList.class).get(1);
		});
		assertEquals(2, instances.getModel().getSize());
		// Edit and Delete stay disabled until an instance is selected.
		assertFalse(button(frame.getContentPane(), "Edit...").isEnabled());
		assertFalse(button(frame.getContentPane(), "Delete").isEnabled());
		onEdt(() -> {
			instances.setSelectedIndex(0);
			return null;
		});
		assertTrue(labels(frame.getContentPane()).contains("ann"));
		onEdt(() -> {
			instances.setSelectedIndex(1);
			return null;
		});
		List<String> texts = labels(frame.getContentPane());
		assertFalse(texts.contains("ann"));
		// Switching instances must replace the detail labels, not add to them.
		assertEquals(texts.toString(), 1, Collections.frequency(texts, "limit:"));
		assertEquals(texts.toString(), 1, Collections.frequency(texts, "level:"));

		IScenarioInstance second = alarm.getInstance(2);
		// Uses invokeLater instead of onEdt, so the test thread is not held while the click opens
		// the dialog; the test polls for the dialog instead.
		SwingUtilities.invokeLater(() -> button(frame.getContentPane(), "Edit...").doClick());
		waitFor(() -> dialog() != null);
		onEdt(() -> {
			find(dialog(), JTextField.class).get(0).setText("many");
			button(dialog(), "OK").doClick();
			return null;
		});
		// A non-numeric limit keeps the dialog open and shows this message.
		assertTrue(labels(dialog()).contains("Input limit must be a long: many"));
		// The message, OK and Cancel must each lie fully inside the laid-out content pane, so none
		// of them is clipped.
		assertTrue("message, OK and Cancel show", onEdt(() -> {
			dialog().validate();
			Container pane = dialog().getContentPane();
			JLabel message = find(pane, JLabel.class).stream().filter(l -> l.getText().startsWith("Input limit")).findFirst().get();
			for (Component c : List.of(message, button(pane, "OK"), button(pane, "Cancel")))
				if (!new Rectangle(pane.getSize()).contains(SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), pane)))
					return false;
			return true;
		}));
		onEdt(() -> {
			find(dialog(), JTextField.class).get(0).setText("6");
			button(dialog(), "OK").doClick();
			return null;
		});
		// The valid value closes the dialog and is written to instance 2.
		waitFor(() -> dialog() == null);
		assertEquals(6L, second.getValue("limit"));

		onEdt(() -> {
			// Delete removes the selected instance 2. With nothing selected afterwards, both
			// buttons go back to disabled.
			button(frame.getContentPane(), "Delete").doClick();
			return null;
		});
		waitFor(() -> instances.getModel().getSize() == 1);
		assertEquals(1, alarm.getInstances().size());
		assertFalse(button(frame.getContentPane(), "Edit...").isEnabled());
		assertFalse(button(frame.getContentPane(), "Delete").isEnabled());
	}

	static CreateEditDialog dialog()
	{
		// Returns the first showing edit dialog among all windows, or null when none is open.
		for (Window w : Window.getWindows())
			if (w instanceof CreateEditDialog && w.isShowing())
				return (CreateEditDialog) w;
		return null;
	}
}
