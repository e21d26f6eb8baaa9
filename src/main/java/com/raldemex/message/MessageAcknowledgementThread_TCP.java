/*
 * Decides for each registered sender proxy, on two fixed schedules, whether an ACK or NAK is due,
 * and hands the send to Connection.threadPool. addSender and removeSender change the map under
 * this object's monitor, and run copies its values under the same monitor each pass. immediateAck
 * wakes the loop to run both checks at once, and stop ends it. Per-sender progress lives in proxy
 * fields read under the proxy's lock.
 */
package com.raldemex.message;

import com.raldemex.transport.rpc.Connection;
import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MessageAcknowledgementThread_TCP implements MessageAcknowledgementThread {
	/**
	 * Periods in milliseconds; the repeated NAK period lets a NAK be resent with no newer request.
	 */
	public final static long DEFAULT_NAK_PERIOD = 10;
	public final static long DEFAULT_ACK_PERIOD = 100;
	public final static long DEFAULT_REPEATED_NAK_PERIOD = 500;
	
	// milliseconds to allow for sleeping shortfall
	private static final int SLEEP_DELTA = 3;
	
	protected static final Logger logger = Logger.getLogger(MessageAcknowledgementThread_TCP.class);
	
	private long m_nakPeriod;
	private long m_ackPeriod;
	private long m_repeatedNakPeriod;
	private boolean m_immediateAck;
	
	private Map<ComponentIDTuple,MessageSenderInterface> m_senderMap = new HashMap<ComponentIDTuple,MessageSenderInterface>();
	
	/**
	 * Volatile because stop writes it from another thread while run reads it outside the monitor.
	 */
	private volatile boolean m_running;
	private Thread m_thread;
	
	public MessageAcknowledgementThread_TCP() {
		m_nakPeriod = DEFAULT_NAK_PERIOD;
		m_ackPeriod = DEFAULT_ACK_PERIOD; 
		m_repeatedNakPeriod = DEFAULT_REPEATED_NAK_PERIOD;
		m_running = true;
	}
	
	public synchronized void immediateAck() {
		m_immediateAck = true;
		notify();
	}
	
	public synchronized void addSender(ComponentIDTuple id, MessageSenderInterface sender) {
		logger.debug("MessageAcknowledgementThread_TCP.addSender("+sender+")");
		m_senderMap.put(id, sender);
	}
	
	public synchronized void removeSender(ComponentIDTuple id) {
		logger.debug("MessageAcknowledgementThread_TCP.removeSender()");
		m_senderMap.remove(id);
	}

	
	/** 
	 * This thread sends ACK and NAK messages to all senders.
	 */
	public void run() {
		final boolean debugEnabled = logger.debugEnabled();
		if (debugEnabled) {
			logger.debug("MessageAcknowledgementThread_TCP.run() - thread started");
		}
		// Recorded so stop can interrupt this thread; it stays null until run starts.
		m_thread = Thread.currentThread();
		long now = System.currentTimeMillis();
		long startTime = now;
		long nextAckTime = now; 
		long nextNakTime = now; 
		long lastNakTime = now; 
		long nextAckTick = 0; 
		long nextNakTick = 0;
		
		while (m_running) {
			// Deadlines stay on a grid anchored at startTime and missed ticks are skipped: with
			// startTime 1000, period 100 and now 1350, nextAckTime becomes 1400.
			while (nextAckTime <= now)
				nextAckTime = startTime+(++nextAckTick)*m_ackPeriod;
			while (nextNakTime <= now)
				nextNakTime = startTime+(++nextNakTick)*m_nakPeriod;
			
			long waitUntil = (nextAckTime < nextNakTime) ? nextAckTime : nextNakTime; 
			
			// now sleep until waitUntil
			synchronized (this) {
				try {
					long timeToWait = waitUntil - System.currentTimeMillis();
					if (timeToWait > 0) {
						// Waiting releases the monitor so the other methods can run; an interrupt
						// from stop is swallowed and caught by the m_running check.
						this.wait(timeToWait);
					}
				} catch (InterruptedException ie) {
				}
			} // synchronized
			
			if (!m_running) 
				// woken up with exit requested
				break;
		
			// Woken at 1398 with nextAckTime 1400, now becomes 1401 and the ACK counts as due.
			now = System.currentTimeMillis()+SLEEP_DELTA;
			
			boolean doNak, doAck;
			if (m_immediateAck) {
				doNak = true;
				doAck = true;
				m_immediateAck = false;
			} else {
				doAck = nextAckTime <= now;
				doNak = nextNakTime <= now;
			}
			
			Collection<MessageSenderInterface> localSenders;
			// The copy lets the map change while senders are processed outside the monitor; with
			// no senders the loop just sleeps again.
			synchronized (this) {
				if (0 == m_senderMap.size())
					localSenders = null;
				else 
					localSenders = new ArrayList<MessageSenderInterface>(m_senderMap.values());
			}
			if (null == localSenders)
				continue;

			for (MessageSenderInterface localSenderInterface : localSenders) {
				// The cast requires every registered sender to be a MessageSender_Proxy.
				final MessageSender_Proxy localSender = (MessageSender_Proxy) localSenderInterface;

				localSender.lock();
				try {						
					// Captured under the lock so the pool tasks send the values seen when
					// deciding.
					final long lastAckRequest = localSender.lastAckRequest;
					final long lastNakRequest = localSender.lastNakRequest;
					final long lastLowestReplayRequest = localSender.lastLowestReplayRequest;
					final long lastSent = localSender.lastSent;
					
					// check to see if there is anything we need to ACK
					if (doAck && lastAckRequest > localSender.lastAckSent && !localSender.m_acking) {
						localSender.m_acking = true;
						Connection.threadPool.execute(new Runnable() {
							public void run() {
								try {
									if (debugEnabled) {
										logger.debug("MessageAcknowledgementThread_TCP.run() - Sending ACK for seqno "+lastAckRequest+" to id "+localSender.senderPhysicalId);
									}
									
									// The task takes the proxy lock itself; finally clears
									// m_acking even when the send fails.
									localSender.lock();
									localSender.sendAckLocked(lastAckRequest, false, 0);
									localSender.lastAckSent = lastAckRequest;
									
									if (debugEnabled) {
										logger.debug("MessageAcknowledgementThread_TCP.run() - Done");
									}
								} catch (MessagingException ex) {
									logger.debug("MessageAcknowledgementThread_TCP.run() - Caught exception sending ACK to "+localSender.senderPhysicalId+": "+ex.getMessage());
								} finally {
									localSender.unlock();
									localSender.m_acking = false;
								}
							}
						});
					}
					
					// A NAK goes for a request newer than the last NAK, or again after the repeat
					// period, only while the seqno is beyond lastSent. lastNakTime is shared
					// across all senders, so a NAK to any one restarts the repeat timer for all.
					if (doNak && 
							(lastNakRequest > localSender.lastNakSent ||
							 now - lastNakTime > m_repeatedNakPeriod) &&
							 lastNakRequest > lastSent 
					         && !localSender.m_acking) {
						lastNakTime = now;
						
						Connection.threadPool.execute(new Runnable() {
							public void run() {
								try {
									if (debugEnabled) {
										logger.debug("MessageAcknowledgementThread_TCP.run() - Sending NAK for seqno "+lastNakRequest+" to id "+localSender.senderPhysicalId);
									}
									
									localSender.lock();
									localSender.m_acking = true;
									localSender.sendAckLocked(lastNakRequest, true, lastLowestReplayRequest);
									localSender.lastNakSent = lastNakRequest;
									
									if (debugEnabled) {
										logger.debug("MessageAcknowledgementThread_TCP.run() - Done");
									}
								} catch (MessagingException ex) {
									logger.warn("MessageAcknowledgementThread_TCP.run() - Caught exception sending NAK to "+localSender.senderPhysicalId+": "+ex.getMessage());
								} finally {
									localSender.unlock();
									localSender.m_acking = false;
								}
							}
						});	
					}
					
				} finally {
					localSender.unlock();
				}
			} // for
		} // while (m_running)
		

		if (debugEnabled) {
			logger.debug("MessageAcknowledgementThread_TCP.run() - thread exiting");
		}
	}
	
	/**
	 * The interrupt cuts short a wait in progress; the loop then exits on the flag.
	 */
	public synchronized void stop() {
		m_running = false;
		if (m_thread != null) {
			m_thread.interrupt();
		}
	}

}
