package com.raldemex.net.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.EngineManagementTest;
import com.raldemex.net.beans.interfaces.PingClientInterface;
import com.raldemex.stubs.CorrelatorStandIn;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ManagementBeansTest
{
	CorrelatorStandIn standIn;

	@Before
	public void start() throws Exception
	{
		standIn = new CorrelatorStandIn(0, "beans");
	}

	@After
	public void stop()
	{
		standIn.stop();
	}

	/** Runs the command line in a child JVM; returns its exit code, then its output. */
	static String[] run(String... args) throws Exception
	{
		// Uses the running JVM's own java binary and classpath, so the child sees the same classes
		// as the test.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), GenericComponentManagementBean.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merges stderr into stdout and reads everything before waitFor, so the child cannot stall
		// on a full output pipe and error text also lands in result[1].
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] {String.valueOf(p.waitFor()), out};
	}

	String[] runOnStandIn(String... args) throws Exception
	{
		List<String> all = new ArrayList<String>(Arrays.asList("-n", "localhost", "-p", String.valueOf(standIn.getPort())));
		all.addAll(Arrays.asList(args));
		return run(all.toArray(new String[0]));
	}

	static void assertContains(String out, String... lines)
	{
		for (String line : lines)
			assertTrue(line + " in:\n" + out, out.contains(line));
	}

	@Test
	public void commandLinePrintsWhatTheComponentReports() throws Exception
	{
		// The addReceiveConnection request targets port 1, so that request is expected to fail
		// while the command as a whole still exits with 0.
		String[] result = runOnStandIn("-l", "DEBUG", "-N", "-T", "-Y", "-L", "-O", "-C", "-R", "-B", "-F", "-P", "-H", "-U", "-D", "-E", "-d",
				"-I", "status", "-r", "addReceiveConnection localhost 1");
		assertEquals("0", result[0]);
		assertContains(result[1], "Component name:    beans", "Component type:    correlator", "Physical ID:       ", "Logical ID:        1",
				"Log level:         DEBUG", "Component version: 5.3.0.0", "Product version:   5.3\n", "Build number:      0",
				"Build platform:    ", "Process ID:        " + ProcessHandle.current().pid(), "Hostname:          ", "Username:          ",
				"Working directory: ", "Remote port:       " + standIn.getPort(), "Deep ping:         SUCCEEDED", "numReceived: 0",
				"Request failed: Failed to connect to engine");
		// An empty category asks for all of them.
		assertContains(runOnStandIn("-I", "")[1], "numReceived: 0", "availableProcessors: ");
	}

	@Test
	public void commandLineListsAndDropsConnections() throws Exception
	{
		EngineManagement client = EngineManagementFactory.connectToEngine("localhost", standIn.getPort(), "test");
		try {
			client.connectEventConsumer(new EngineManagementTest.Recorder(), new String[] {"alpha", "beta"});
			String out = runOnStandIn("-a")[1];
			assertContains(out, "Component name:    beans", "Sender: ", "Receiver: ", "listening on \"alpha\", \"beta\"", "Will block if slow");
			// The connection id is the first whitespace-delimited token after "with ids ".
			String id = out.substring(out.indexOf("with ids ") + 9).split("\\s")[0];
			// Drops both the receive and the send side of the "test" client's connection, after
			// which -c prints only the header.
			runOnStandIn("-xr", id, "test", "-xs", id, "test");
			assertEquals("Connections:", runOnStandIn("-c")[1].trim());
			EngineManagement all = EngineManagementFactory.connectToEngine("localhost", standIn.getPort(), "all");
			// A consumer subscribed to no channels is listed as listening on (all).
			all.connectEventConsumer(new EngineManagementTest.Recorder(), new String[0]);
			assertContains(runOnStandIn("-c")[1], "listening on (all)");
			all.disconnect();
		} finally {
			client.disconnect();
		}
		assertEquals("0", runOnStandIn("-s", "test")[0]);
		assertTrue(standIn.isStopped());
	}

	@Test
	public void commandLineWaitsForTheComponent() throws Exception
	{
		int port = standIn.getPort();
		standIn.stop();
		long started = System.currentTimeMillis();
		// -W 2 limits the wait to two seconds; the upper bound leaves room for starting the child
		// JVM.
		String[] result = run("-p", String.valueOf(port), "-W", "2", "-N");
		long took = System.currentTimeMillis() - started;
		assertTrue(took + " ms", took >= 2000 && took < 6000);
		assertContains(result[1], "Caught exception from remote component", "Connection refused");

		new Thread(() -> {
			try {
				Thread.sleep(1000);
				standIn = new CorrelatorStandIn(port, "late");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		assertContains(run("-p", String.valueOf(port), "-w", "-N")[1], "Component name:    late");
	}

	@Test
	public void commandLineVersionHelpAndUnknownOptions() throws Exception
	{
		// run is called twice, once for the exit code and once for the output.
		assertEquals(Arrays.asList("0", "Raldemex GenericComponentManagementBean version 5.3.0.0.247085"), Arrays.asList(run("-V")[0], run("-V")[1].trim()));
		String[] help = run("-h");
		assertEquals("0", help[0]);
		assertContains(help[1], "-xs", "--getconnections");
		String[] unknown = run("-bogus");
		// An unrecognised option exits with 255 and is expected to print the usage text as well.
		assertEquals("255", unknown[0]);
		assertContains(unknown[1], "Unrecognized argument: -bogus", "--getconnections");
	}

	/** Records the bean's "beanConnected" changes. */
	static class Watcher
	{
		final List<Object> changes = new ArrayList<Object>();

		Watcher(PingClientInterface bean)
		{
			// The listener runs on the bean's thread, so it records under the watcher's lock and
			// wakes any waiting await.
			bean.addPropertyChangeListener("beanConnected", e -> {
				synchronized (this) {
					changes.add(e.getNewValue());
					notifyAll();
				}
			});
		}

		synchronized void await(Object... expected) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 5000;
			// wait(100) bounds each sleep, so the five-second deadline is rechecked even when no
			// change arrives.
			while (changes.size() < expected.length && System.currentTimeMillis() < end)
				wait(100);
			assertEquals(Arrays.asList(expected), changes);
		}
	}

	/** Connects, follows the stand-in stopping and coming back, moves port, and disposes. */
	void followsTheServer(PingClientInterface bean) throws Exception
	{
		Watcher watcher = new Watcher(bean);
		bean.setConnectionPollingInterval(50);
		bean.setPort(standIn.getPort());
		assertFalse(bean.isBeanConnected());
		bean.connectNow();
		watcher.await(true);
		bean.pingServer();

		int port = standIn.getPort();
		standIn.stop();
		watcher.await(true, false);
		standIn = new CorrelatorStandIn(port, "back");
		watcher.await(true, false, true);

		CorrelatorStandIn other = new CorrelatorStandIn(0, "other");
		try {
			// Right after setPort the bean already reads as connected. The move is expected to
			// record false then true, and the stop below adds the final false of the six values.
			bean.setPort(other.getPort());
			assertTrue(bean.isBeanConnected());
			other.stop();
			watcher.await(true, false, true, false, true, false);
			bean.dispose();
			assertFalse(bean.isBeanConnected());
		} finally {
			other.stop();
		}
	}

	@Test
	public void pingBeanFollowsTheServer() throws Exception
	{
		PingBean bean = new PingBean();
		followsTheServer(bean);
		assertFalse(bean.isPolling());
	}

	@Test
	public void managementBeanFollowsTheServer() throws Exception
	{
		GenericComponentManagementBean bean = new GenericComponentManagementBean();
		followsTheServer(bean);
		bean.setPort(standIn.getPort());
		assertEquals("back", bean.getName());
		assertTrue(bean.isBeanConnected());
		bean.dispose();
	}

	static TreeSet<String> properties(Class<?> beanClass) throws Exception
	{
		TreeSet<String> names = new TreeSet<String>();
		// Names go into a TreeSet, so the comparison does not depend on the order the introspector
		// returns them.
		for (PropertyDescriptor d : Introspector.getBeanInfo(beanClass).getPropertyDescriptors())
			names.add(d.getName());
		return names;
	}

	@Test
	public void beanInfoDescribesTheProperties() throws Exception
	{
		assertEquals("[beanConnected, connectionPollingInterval, host, polling, port]", properties(PingBean.class).toString());
		assertEquals("[beanConnected, connectionPollingInterval, host, port, verbose]", properties(AbstractGenericComponentManagementBean.class).toString());
		// Only a subset is checked for the concrete bean, so it may expose further properties.
		assertTrue(properties(GenericComponentManagementBean.class).containsAll(Arrays.asList("host", "port", "beanConnected", "verbose", "name", "logLevel")));
	}
}
