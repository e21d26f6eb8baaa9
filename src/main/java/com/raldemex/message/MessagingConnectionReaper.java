/*
 * A single daemon thread wakes on a fixed schedule, pings every registered remote receiver proxy
 * and then every remote sender proxy, and tears down those whose ping fails. Proxies enter and
 * leave two synchronized maps keyed by component ids through the add and remove methods. Each pass
 * copies a map's values, pings each proxy while holding that proxy's lock, records failures, and
 * only after the lock is released asks MessageSenderImpl or MessageReceiverImpl to disconnect
 * them. getInstance creates and starts the thread, and shutdown stops it by clearing the running
 * flag and waking it.
 */
package com.raldemex.message;

import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class provides a single thread to ping all of the connections,
 * so that dropped connections are noticed even when the tcpip connections
 * stay alive.
 * <p>
 * The thread is started when getInstance() is first called.
 */
public class MessagingConnectionReaper implements Runnable
{
	protected static final Logger logger = Logger
	.getLogger(MessagingConnectionReaper.class);

	public static final long DEFAULT_PING_PERIOD = 5000;
	/**
	 * The period is fixed at the default, so ticks are always 5000 ms apart.
	 */
	private final long period = DEFAULT_PING_PERIOD;
	/**
	 * Registration happens on other threads, hence the synchronized wrapper; iterating still needs
	 * an explicit lock on the map, which run takes only while copying the values.
	 */
	private Map<ComponentIDTuple, MessageReceiver_Proxy> receiverMap = 
		Collections.synchronizedMap(
				new HashMap<ComponentIDTuple, MessageReceiver_Proxy>());
	private Map<ComponentIDTuple, MessageSender_Proxy> senderMap = 
		    Collections.synchronizedMap(
				new HashMap<ComponentIDTuple, MessageSender_Proxy>());
	/**
	 * Volatile so the loop sees the write made by shutdown even when it reads the flag outside the
	 * monitor.
	 */
	private volatile boolean running = true;
	private static MessagingConnectionReaper INSTANCE = null;

	/**
	 * The class lock with the null check ensures one instance and one thread; the thread is a
	 * daemon so it never keeps the JVM alive.
	 */
	public static MessagingConnectionReaper getInstance()
	{
		synchronized (MessagingConnectionReaper.class)
		{
			if (INSTANCE == null)
			{
				INSTANCE = new MessagingConnectionReaper();
				Thread thr = new Thread(INSTANCE,
						"Raldemex messaging library connection reaper thread");
				thr.setDaemon(true);
				thr.start();
			}
			return INSTANCE;
		}
	}

	public static void shutdown()
	{
		MessagingConnectionReaper reaper;
		synchronized (MessagingConnectionReaper.class)
		{
			reaper = INSTANCE;
		}
		if (reaper != null)
		{
			// Notifying on the reaper's own monitor, the one run waits on, wakes a sleeping thread
			// at once instead of after up to one period.
			synchronized (reaper)
			{
				reaper.running = false;
				reaper.notifyAll();
			}
		}
	}

	public void addSender(ComponentIDTuple id, MessageSender_Proxy sender)
	{
		senderMap.put(id, sender);
	}

	public void removeSender(ComponentIDTuple id)
	{
		senderMap.remove(id);
	}

	public void addReceiver(ComponentIDTuple id, MessageReceiver_Proxy receiver)
	{
		receiverMap.put(id, receiver);
	}

	public void removeReceiver(ComponentIDTuple id)
	{
		receiverMap.remove(id);
	}

	public void run()
	{
		try
		{
			// Ticks are counted from a fixed start so drift does not build up; overrun ticks are
			// skipped, not replayed. With start 0, if the pass after tick 2 ends at 16000, tick 3
			// (15000) is past, so nextTick becomes 4 and the thread waits 4000 ms.
			long startTime = System.currentTimeMillis();
			int nextTick = 0;
	
			List<DeadId> deadReceivers = new LinkedList<DeadId>();
			Map<ComponentIDTuple,Long> unackedReceivers = new HashMap<ComponentIDTuple,Long>();
			List<DeadId> deadSenders = new LinkedList<DeadId>();
			
			long nextTime, now;
			while (running)
			{
				// increment nextTick until nextTime lies in the future
				while (true)
				{
					nextTick++;
					nextTime = startTime + nextTick * period;
					now = System.currentTimeMillis();
					
					if (nextTime <= now) continue;
					break;
				}
				
				try
				{
					synchronized (this)
					{
						// Wait can return early on notify or a spurious wakeup, and an interrupt
						// is swallowed; either way a pass follows unless running was cleared.
						wait(nextTime - now);
					}
				}
				catch (InterruptedException ie)
				{
				}
	
				// Rechecked after waking so that a shutdown does not run one more ping pass.
				if (!running)
					break;
				
				Collection<MessageReceiver_Proxy> localReceivers;
				synchronized (receiverMap)
				{
					// Copying lets slow network pings run without holding the map, so proxies can
					// register or leave meanwhile.
					localReceivers = new ArrayList<MessageReceiver_Proxy>(receiverMap.values());
				}
				for (MessageReceiver_Proxy localReceiver : localReceivers)
				{
					// The proxy lock spans the ping and slow check and is released in finally,
					// even on a runtime exception.
					localReceiver.lock();
					try
					{
						ComponentIDTuple ids = localReceiver.getComponentIDs();
						try
						{
							localReceiver.pingLocked();
							localReceiver.checkSlowLocked();
							logger.debug("MessagingConnectionReaper.run() - good connection to receiver\t"+ids);
						}
						catch (InterruptedMessagingException ime)
						{
							logger.debug(
									"MessagingConnectionReaper.run() - Interrupted (ignoring) - receiver "+ids,
									ime);
						}
						catch (DisconnectionInProgressException ex) 
						{
							logger.debug("MessagingConnectionReaper.run() - Disconnection " +
									              "in progress exception from receiver "+ids+	": "
									      +ex.getMessage());
						}
						catch (MessagingException ex)
						{
							if (!localReceiver.m_pendingDisconnect)
								logger.warn(
										"MessagingConnectionReaper.run() - Unable to contact receiver "+ids+": "+ex.getMessage());
							else
								logger.debug(
										"MessagingConnectionReaper.run() - Disconnection in progress, and got an exception: Unable to ping, but receiver is no longer connected; "+ids+": "
										+ex.getMessage());
							// The connection id is read now, while the proxy is still locked, so a
							// later disconnect targets this exact connection.
							deadReceivers
								.add(new DeadId(ids, localReceiver.connectionId));
						}
					}
					finally
					{
						localReceiver.unlock();
					}
				}
				// Disconnects run after every proxy lock from the ping loop is released; a failed
				// disconnect is only logged.
				for (DeadId id : deadReceivers)
				{
					try
					{
						// The connection id is passed along with the component id so that a
						// newer connection under the same ids is not torn down.
						MessageSenderImpl.disconnectReceiver(id.componentId,
								id.connectionId, false,
								"Unable to ping remote receiver");
					}
					catch (MessagingException ex)
					{
						logger.debug(
								"MessagingConnectionReaper.run() - Unable to disconnect failed receiver "
										+ id + ": " + ex.getMessage());
					}
				}
				// Cleared after each pass, so each dead entry is tried once and later failures
				// start a new list.
				deadReceivers.clear();
	
				// Notify the application about need for any unacked messages
				// that should be resent
				for (Map.Entry<ComponentIDTuple,Long>e : unackedReceivers.entrySet())
				{
					MessageReceiver_Proxy localReceiver = MessageSenderImpl
							.getLockedReceiverProxy(e.getKey());
					if (localReceiver != null)
					{
						try
						{
							localReceiver.sendAckLocked(e.getValue(), true, 0);
						}
						catch (MessagingException me)
						{
							logger.debug(
									"Caught exception while notifying the application that it may need "
											+ "to resend a message as it got lost: "
											+ me.getMessage());
						}
						finally
						{
							localReceiver.unlock();
						}
					}
				}
				unackedReceivers.clear();
				
				
				Collection<MessageSender_Proxy> localSenders;
				synchronized (senderMap)
				{
					localSenders = new ArrayList<MessageSender_Proxy>(senderMap
							.values());
				}
				for (MessageSender_Proxy localSender : localSenders)
				{
					localSender.lock();
					try
					{
						ComponentIDTuple ids = localSender.getComponentIDs();
						try
						{
							localSender.pingLocked();
							logger.debug("MessagingConnectionReaper.run() - Good connection to sender "+ids);
						}
						catch (InterruptedMessagingException ime)
						{
							logger.debug(
									"MessagingConnectionReaper.run() - Interrupted (ignoring) - sender "+ids,
									ime);
						}
						catch (DisconnectionInProgressException ex)
						{
							logger.debug("MessagingConnectionReaper.run() - Disconnection " +
									     "in progress exception from sender "+ids+": "+ex.getMessage());
						}
						catch (MessagingException ex)
						{
							if (localSender.m_pendingDisconnect)
								logger.debug(
									"MessagingConnectionReaper.run() - Unable to ping, but sender is no longer connected; "+ids+": "
									+ex.getMessage());
							else
								logger.warn(
										"MessagingConnectionReaper.run() - Unable to contact sender "+ids+": "
										+ex.getMessage());
							
							// As with receivers, the connection id captured here stops a
							// disconnect from touching a newer connection under the same ids.
							deadSenders.add(new DeadId(ids, localSender.connectionId));
						}
					}
					finally
					{
						localSender.unlock();
					}
				}
				for (DeadId id : deadSenders)
				{
					try
					{
						MessageReceiverImpl.disconnectSender(id.componentId,
								id.connectionId, false,
								"Unable to ping remote sender");
					}
					catch (MessagingException ex)
					{
						logger.debug(
								"MessagingConnectionReaper.run() - Unable to disconnect failed sender "
										+ id + ": " + ex.getMessage());
					}
				}
				deadSenders.clear();
			}
			logger.debug("MessagingConnectionReaper.run() - thread exiting");
		} catch (RuntimeException t) {
			logger.fatal("MessagingConnectionReaper thread terminated with an unexpected error: ", t);
			throw t;
		}
	}

	static class DeadId
	{
		ComponentIDTuple componentId;
		long connectionId;

		DeadId(ComponentIDTuple id, long connId)
		{
			componentId = id;
			connectionId = connId;
		}

		public String toString()
		{
			return componentId + ", " + connectionId;
		}
	}
}
