package com.raldemex.engine.beans;

import com.raldemex.EngineException;
import com.raldemex.InterruptedEngineException;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;
import com.raldemex.net.beans.PingBean;
import com.raldemex.util.CompoundException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PingBean that also holds an EngineManagement connection to the correlator, sends events
 * through it and connects registered event consumers to their channels.<br><br>
 *
 * PingBean's polling keeps "beanConnected" up to date; "allConsumersConnected" is true while the
 * bean is connected and every registered consumer is connected too. When the polling sees the
 * connection fail, the consumers are disconnected and both properties become false.
 */
public class EngineClientBean extends PingBean implements EngineClientInterface {

	/**
	 * Milliseconds between two attempts of the background connection thread.
	 */
	private static final long RECONNECT_DELAY_MILLIS = 2000;

	// the engine connection; set and cleared together with pingableClient, under the bean's lock
	private volatile EngineManagement engineManagement = null;

	// registered consumers with their channels and current suppliers, in order of registration
	// (guarded by the bean's lock)
	private final Map<EventConsumer, ConsumerConnection> consumers = new LinkedHashMap<EventConsumer, ConsumerConnection>();

	/**
	 * Volatile, so isAllConsumersConnected() and the background thread can read it without the
	 * bean's lock.
	 */
	private volatile boolean allConsumersConnected = false;

	// guards backgroundConnectThread, so connectInBackground() never waits for the bean's lock
	private final Object backgroundLock = new Object();
	/**
	 * Guarded by backgroundLock; null while no background thread runs.
	 */
	private BackgroundConnectThread backgroundConnectThread = null;
	// set by dispose(); no background connection is attempted afterwards
	private volatile boolean disposed = false;

	/**
	 * Follows beanConnected: connects the consumers when it becomes true, disconnects them when
	 * it becomes false. It runs inside PingBean's setBeanConnected, on the thread that changed
	 * the property (connect(), disconnect() or the polling thread).
	 */
	private final PropertyChangeListener beanConnectedListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// connect() and disconnect() already hold this lock when they fire the change; Java
			// locks are reentrant, so it is simply taken again.
			synchronized (EngineClientBean.this) {
				if (Boolean.TRUE.equals(evt.getNewValue())) {
					// connect() sets engineManagement before super.connect(), so the consumers can
					// connect as soon as beanConnected turns true.
					if (engineManagement != null) {
						try {
							connectConsumers();
						} catch (EngineException ee) {
							// already logged; allConsumersConnected stays false
						}
					}
				} else {
					// The suppliers are dropped but the consumers stay registered, so they are
					// connected again when beanConnected next turns true.
					disconnectConsumers();
					updateAllConsumersConnected();
				}
			}
		}
	};

	/**
	 * PUBLIC Constructor:
	 * Initialises properties with default values; the bean is not connected.
	 */
	public EngineClientBean() {
		super();
		propertyChangeListeners.addPropertyChangeListener("beanConnected", beanConnectedListener);
	}

	/**
	 * Connects to the engine and then, through PingBean, starts polling; the consumers are
	 * connected when beanConnected becomes true.
	 *
	 * @throws CompoundException if already connected or the connection fails
	 */
	@Override
	protected synchronized void connect() throws CompoundException {
		// A non-null pingableClient counts as already connected.
		if (pingableClient != null) {
			logger.warn("EngineClientBean.connect() - Already connected.  Throwing exception.");
			throw new CompoundException("Must explicitly disconnect the existing connection before attempting to reconnect.");
		}
		logger.debug("EngineClientBean.connect() - connecting to the engine at " + host + ":" + port + "...");
		// Set before super.connect(), because the beanConnected listener needs it to connect the
		// consumers.
		engineManagement = EngineManagementFactory.connectToEngine(host, port, processName);
		try {
			super.connect();
		} catch (CompoundException ce) {
			// Cleared before the disconnect; a disconnect failure is only logged, so the caller
			// gets the original connection error.
			EngineManagement em = engineManagement;
			engineManagement = null;
			try {
				em.disconnect();
			} catch (EngineException ee) {
				logger.warn("EngineClientBean.connect() - Failed to disconnect from the engine: " + ee.getMessage());
			}
			throw ce;
		}
	}

	/**
	 * Disconnects the consumers and the engine connection, then stops PingBean's polling.
	 *
	 * @throws CompoundException if disconnecting from the engine fails; the bean is disconnected anyway
	 */
	@Override
	public synchronized void disconnect() throws CompoundException {
		// Kept in a local so it can still be disconnected after the field is cleared.
		EngineManagement em = engineManagement;
		// The consumers are disconnected while the engine connection is still open.
		disconnectConsumers();
		engineManagement = null;
		try {
			if (em != null) {
				logger.debug("EngineClientBean.disconnect() - disconnecting from the engine...");
				em.disconnect();
			}
		} finally {
			// In finally, so polling stops and allConsumersConnected turns false even when the
			// engine disconnect throws.
			super.disconnect();
			updateAllConsumersConnected();
		}
	}

	/**
	 * Stops any background connection attempts and disconnects for good.
	 */
	@Override
	public void dispose() {
		Thread thread;
		// disposed is set under backgroundLock, so connectInBackground() cannot start a new thread
		// after this point.
		synchronized (backgroundLock) {
			disposed = true;
			thread = backgroundConnectThread;
		}
		if (thread != null) {
			// Cuts the retry sleep short; the thread then sees disposed and stops.
			thread.interrupt();
		}
		super.dispose();
	}

	/**
	 * Pings the server (connecting first when not connected), then connects any consumer that
	 * is not connected.
	 *
	 * @throws CompoundException if the connection or the ping fails, or a consumer cannot be connected
	 */
	@Override
	public synchronized void pingServer() throws CompoundException {
		super.pingServer();
		// The consumers are only rechecked when one is missing.
		if (!allConsumersConnected) {
			connectConsumers();
		}
	}

	@Override
	public void connectInBackground() {
		synchronized (backgroundLock) {
			if (disposed || backgroundConnectThread != null) {
				// the running thread checks the connection state again before it stops
				return;
			}
			backgroundConnectThread = new BackgroundConnectThread();
			// Started while backgroundLock is held; the thread's first check takes the same lock,
			// so it waits until it is registered.
			backgroundConnectThread.start();
		}
	}

	@Override
	public boolean isAllConsumersConnected() {
		return allConsumersConnected;
	}

	@Override
	public void sendEvents(boolean flush, Event... events) throws EngineException {
		// Read once, because this method does not take the bean's lock and disconnect() may clear
		// the field meanwhile.
		EngineManagement em = engineManagement;
		if (em == null) {
			throw new EngineException("EngineClientBean.sendEvents() - Not connected to the engine.");
		}
		em.sendEvents(events);
		if (flush) {
			try {
				em.flushEvents();
			} catch (InterruptedException ie) {
				// The interrupt flag is restored first, so callers further up still see the
				// interrupt.
				Thread.currentThread().interrupt();
				throw new InterruptedEngineException("EngineClientBean.sendEvents() - Interrupted while flushing events.", ie);
			}
		}
	}

	@Override
	public synchronized void addConsumer(EventConsumer consumer, String... channels) {
		ConsumerConnection old = consumers.get(consumer);
		if (old != null) {
			// The old supplier is dropped first, so the consumer never receives on both its old
			// and new channels.
			disconnectSupplier(old);
		}
		ConsumerConnection connection = new ConsumerConnection(channels);
		consumers.put(consumer, connection);
		if (engineManagement != null) {
			try {
				// A failure leaves supplier null, so connectConsumers() tries this consumer again
				// on the next connection or ping.
				connectConsumer(consumer, connection);
			} catch (EngineException ee) {
				logger.warn("EngineClientBean.addConsumer() - Failed to connect consumer: " + ee.getMessage());
			}
		}
		updateAllConsumersConnected();
	}

	@Override
	public synchronized void removeConsumer(EventConsumer consumer) {
		ConsumerConnection connection = consumers.remove(consumer);
		if (connection != null) {
			disconnectSupplier(connection);
			// Removing the only unconnected consumer can turn allConsumersConnected true.
			updateAllConsumersConnected();
		}
	}

	/**
	 * Connects every consumer that is not connected, then updates allConsumersConnected.
	 * Called with the bean's lock held.
	 *
	 * @throws EngineException the first failure, after trying every consumer
	 */
	private void connectConsumers() throws EngineException {
		// Keeps only the first failure, so the remaining consumers are still tried.
		EngineException failure = null;
		for (Map.Entry<EventConsumer, ConsumerConnection> entry : consumers.entrySet()) {
			if (entry.getValue().supplier == null) {
				try {
					connectConsumer(entry.getKey(), entry.getValue());
				} catch (EngineException ee) {
					logger.warn("EngineClientBean.connectConsumers() - Failed to connect consumer: " + ee.getMessage());
					if (failure == null) {
						failure = ee;
					}
				}
			}
		}
		updateAllConsumersConnected();
		if (failure != null) {
			throw failure;
		}
	}

	private void connectConsumer(EventConsumer consumer, ConsumerConnection connection) throws EngineException {
		// Needs engineManagement to be non-null; a throw leaves supplier null.
		connection.supplier = engineManagement.connectEventConsumer(consumer, connection.channels);
	}

	/**
	 * Disconnects every consumer from its channels; the consumers stay registered.
	 * Called with the bean's lock held.
	 */
	private void disconnectConsumers() {
		for (ConsumerConnection connection : consumers.values()) {
			disconnectSupplier(connection);
		}
	}

	private void disconnectSupplier(ConsumerConnection connection) {
		EventSupplier supplier = connection.supplier;
		// Cleared before the call, so a failed disconnect still leaves the consumer counted as not
		// connected.
		connection.supplier = null;
		if (supplier != null) {
			try {
				supplier.disconnect();
			} catch (EngineException ee) {
				logger.warn("EngineClientBean - Failed to disconnect consumer: " + ee.getMessage());
			}
		}
	}

	/**
	 * Sets allConsumersConnected from the connection state and fires its change.
	 * Called with the bean's lock held.
	 */
	private void updateAllConsumersConnected() {
		// With no consumers registered, this is just whether the bean and its engine connection
		// are up.
		boolean newValue = engineManagement != null && isBeanConnected();
		for (ConsumerConnection connection : consumers.values()) {
			newValue = newValue && connection.supplier != null;
		}
		if (newValue != allConsumersConnected) {
			allConsumersConnected = newValue;
			logger.debug("EngineClientBean - new value for allConsumersConnected property is " + newValue);
			// Fired under the bean's lock, so the listeners run on this thread and the lock is
			// still held.
			propertyChangeListeners.firePropertyChange(PROPERTY_ALL_CONSUMERS_CONNECTED,
					Boolean.valueOf(!newValue), Boolean.valueOf(newValue));
		}
	}

/* -------------------------- Inner classes ----------------------------- */

	/**
	 * The channels of a registered consumer and, while it is connected, its supplier.
	 */
	private static class ConsumerConnection {
		final String[] channels;
		EventSupplier supplier = null;

		ConsumerConnection(String[] channels) {
			// The array is kept, not copied.
			this.channels = channels;
		}
	}

	/**
	 * Calls connectNow() until the bean and all its consumers are connected or the bean is disposed.
	 */
	private class BackgroundConnectThread extends Thread {

		BackgroundConnectThread() {
			super("EngineClientBean$BackgroundConnectThread");
			// A daemon thread, so pending retries do not keep the JVM alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			logger.debug("EngineClientBean$BackgroundConnectThread.run() - connecting...");
			while (true) {
				// checked under backgroundLock, so a connectInBackground() made after a disconnect
				// either sees this thread registered and still running, or starts a new one
				synchronized (backgroundLock) {
					if (disposed || isBeanConnected() && allConsumersConnected) {
						// Cleared under backgroundLock, so the next connectInBackground() can
						// start a fresh thread.
						backgroundConnectThread = null;
						logger.debug("EngineClientBean$BackgroundConnectThread.run() - done.");
						return;
					}
				}
				try {
					// disposed is read under the bean's lock, so dispose() cannot disconnect
					// between this check and the connection
					synchronized (EngineClientBean.this) {
						if (!disposed) {
							connectNow();
						}
					}
				} catch (CompoundException ce) {
					// A failed attempt is logged and retried after the delay.
					logger.info("EngineClientBean$BackgroundConnectThread.run() - Connection attempt failed, will retry: " + ce.getMessage());
				}
				// The sleep is skipped once connected, so the next pass stops the thread at once.
				if (!disposed && !(isBeanConnected() && allConsumersConnected)) {
					try {
						// Waits 2000 ms between attempts unless dispose() interrupts the sleep.
						sleep(RECONNECT_DELAY_MILLIS);
					} catch (InterruptedException e) {
						// Awoken early (by dispose())
					}
				}
			}
		}
	}
}
