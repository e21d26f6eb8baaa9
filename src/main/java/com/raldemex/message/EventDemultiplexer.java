package com.raldemex.message;

import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Message receiver that distributes events from a single source sequence to
 * multiple downstream receivers by channel, and maps their acknowledgements
 * back onto the source sequence.
 */
public class EventDemultiplexer implements MessageReceiverInterface {

	/**
	 * Messages queued for one downstream receiver, tagged with the connId it had when queued so a
	 * reconnect under the same logical ID is not sent stale messages.
	 */
	static class PendingMessageEntry {
		public List<Message> messages;

		public long connId;

		public PendingMessageEntry(List<Message> messages, long connId) {
			this.messages = messages;
			this.connId = connId;
		}
	}

	protected static Logger logger = Logger.getLogger(EventDemultiplexer.class);

	private MessageSenderInterface sender;

	List<ReceiverRecord> receivers;

	// Assumes sequence numbers start at 1
	long lastSourceSent;

	long lastSourceAck;

	long numEventsSent;

	Set<String> channelSubscriptions;

	Mutex m_mutex;

	long nextConnId;

	/**
	 * Constructor.
	 * 
	 * @param sender
	 *            upstream sender to which acks and channel subscriptions are
	 *            forwarded
	 */
	public EventDemultiplexer(MessageSenderInterface sender) {
		this.m_mutex = new Mutex();
		this.nextConnId = 0;
		this.receivers = new ArrayList<ReceiverRecord>();
		this.channelSubscriptions = new HashSet<String>();
		this.sender = sender;
		this.lastSourceSent = 0;
		this.lastSourceAck = 0;
		this.numEventsSent = 0;
	}

	public int getNumReceivers() {
		return receivers.size();
	}

	public long getNumEventsSent() {
		return numEventsSent;
	}

	/**
	 * Events are renumbered and queued per receiver under the lock, then delivered and acked with
	 * the lock released, so a receiver calling back into this object cannot deadlock.
	 */
	public void sendMessage(Message msg, boolean requestAck) throws MessagingException {
		Map<Long, PendingMessageEntry> messages = new HashMap<Long, PendingMessageEntry>();
		// send off the messages with the lock held, but do not send ack with it
		// held
		m_mutex.lock();
		try {
			// just so it is more efficient
			boolean debugEnabled = logger.debugEnabled();

			if (debugEnabled)
				logger.debug("EventDemultiplexer.sendMessage() - events=" + msg.events
						+ " and receivers=" + receivers);

			// Only type 0 (event) messages are routed; anything else is dropped without updating
			// lastSourceSent.
			if (msg.getType() != 0) {
				logger.debug("EventDemultiplexer.sendMessage() - Ignoring non-event message");
				return;
			}
			// Scan through messages, copy through as appropriate
			EventSeq events = msg.events;
			Message message;
			ReceiverRecord record;
			boolean sendAll;

			for (int i = 0; i < receivers.size(); i++) {
				record = receivers.get(i);

				sendAll = false;
				// A wildcard subscription covers only non-hidden events, so the whole message can
				// go through unsplit only if the receiver also holds a hidden wildcard or no event
				// is hidden.
				if (record.wildcardCount > 0) {
					sendAll = true;
					if (record.hiddenWildcardCount == 0)
						for (int k = 0; k < events.number; k++)
							if (events.events[k].hiddenChannel) {
								// One of the events matches only hidden
								// channel subs
								// so we can't do sendAll
								sendAll = false;
								break;
							}
				}

				if (sendAll) {
					// Easy case, pass whole thing along
					// Build a new Message object so renumbering it for this
					// receiver doesn't alter the original
					record.sendMessage(new Message(msg.firstSequenceNum, msg.events), messages);
					numEventsSent += msg.events.number;
				} else {
					// Run through and pick out all messages of interest
					EventSeq eventSeq = null;
					long sourceFirstSequenceNumber = msg.firstSequenceNum;
					int runLength = 0;
					int j;
					if (debugEnabled)
						logger.debug("EventDemultiplexer.sendMessage() - Got events "
								+ events.number);
					// Matching events are grouped into contiguous runs; each gap flushes the run
					// as its own message, so every message covers a consecutive source range. E.g.
					// source 5..9 with 7 unmatched yields messages for 5..6 and 8..9.
					for (j = 0; j < events.number; j++) {
						if (runLength == 0) {
							if (eventSeq == null) {
								eventSeq = new EventSeq(events.number);
							}
							// First matched message, update start source
							// sequence
							sourceFirstSequenceNumber = msg.firstSequenceNum + j;
						}

						if (debugEnabled)
							logger.debug("EventDemultiplexer.sendMessage() - Comparing "
									+ events.events[j].getChannel() + " to " + record.channelCounts);
						if (
							(record.wildcardCount > 0 && !events.events[j].hiddenChannel) ||
							(record.hiddenWildcardCount > 0 && events.events[j].hiddenChannel) ||
							record.channelCounts.containsKey(events.events[j].getChannel())
						) {
							eventSeq.appendEventMessage(events.events[j]);
							runLength++;

						} else if (runLength > 0) {
							// Want to skip this one, but had
							// stuff earlier to send, flush that
							// out
							message = new Message(sourceFirstSequenceNumber, eventSeq);
							eventSeq = null;
							record.sendMessage(message, messages);
							numEventsSent += message.events.number;
							runLength = 0;
						}
					}
					if (runLength > 0) {
						message = new Message(sourceFirstSequenceNumber, eventSeq);
						record.sendMessage(message, messages);
						numEventsSent += message.events.number;
					}
				}
			}
			// Not obviously related values, but do this in here
			// ready for ACKs
			lastSourceSent = msg.lastSequenceNum;
		} finally {
			m_mutex.unlock();
		}
		// Receivers are looked up again under the lock, since one may have disconnected while the
		// lock was released.
		for (Map.Entry<Long, PendingMessageEntry> entry : messages.entrySet()) {
			MessageReceiverInterface receiver = null;
			try {
				m_mutex.lock();
				int idx = findReceiver(entry.getKey());
				if (idx != -1) {
					receiver = receivers.get(idx).receiver;
					/*
					 * Probably redundant, but just to be think of the
					 * possibility that one disconnected and something else
					 * reconnected with the same id.
					 */
					if (receivers.get(idx).connId != entry.getValue().connId) {
						receiver = null;
					}
				}

			} finally {
				m_mutex.unlock();
			}
			if (receiver != null)
				for (Message m : entry.getValue().messages)
					receiver.sendMessage(m);

		}
		// A receiver that got nothing from this message counts as fully acked, so the upstream ack
		// may advance right away.
		checkAck();
	}

	public void sendMessage(Message message) throws MessagingException {
		sendMessage(message, false);
	}

	public ComponentIDTuple getComponentIDs() {
		// Fixed 0/0 IDs; this object identifies itself no further to its sender.
		return new ComponentIDTuple(0, 0);
	}

	private int findReceiver(MessageReceiverInterface receiver) {
		long id = receiver.getComponentIDs().getLogicalID();

		return findReceiver(id);
	}

	private int findReceiver(long id) {
		for (int i = 0; i < receivers.size(); i++) {
			ReceiverRecord record = receivers.get(i);
			// Receivers are matched by logical ID alone; the physical ID is ignored.
			if (id == record.getLogicalId()) {
				return i;
			}
		}
		return -1;
	}

	public void sendAck(MessageReceiverInterface receiver, long lastSequenceNumber)
			throws MessagingException {
		int i;
		boolean locked = true;

		m_mutex.lock();
		try {
			i = findReceiver(receiver);
			// Silently ignore acks from unknown receiver
			if (i == -1) {
				return;
			}
			ReceiverRecord record = receivers.get(i);
			record.sendAck(lastSequenceNumber);
			// Unlocked once the record is updated; `locked` stops the finally block unlocking
			// twice.
			m_mutex.unlock();
			locked = false;
		} finally {
			if (locked) {
				m_mutex.unlock();
			}
		}
		checkAck();
	}

	private void checkAck() throws MessagingException {
		long minAck;
		ReceiverRecord record;
		int i;
		boolean locked = true;
		m_mutex.lock();
		try {
			// The upstream ack is the minimum over all receivers, starting from lastSourceSent so
			// that with no receivers everything sent is acked.
			minAck = lastSourceSent;

			for (i = 0; i < receivers.size(); i++) {
				record = receivers.get(i);
				if (record.lastSourceAck(lastSourceSent) < minAck) {
					minAck = record.lastSourceAck(lastSourceSent);
				}
			}
			if (minAck > lastSourceAck) {
				/*
				 * Unlock while calling out in case the sender wants to lock
				 * us for further sends etc.
				 */
				m_mutex.unlock();
				locked = false;
				// lastSourceAck is written only after the call returns; if sendAck throws, the
				// same ack is retried next time. Another thread may have acked further meanwhile,
				// so it never moves back.
				sender.sendAck(minAck);
				m_mutex.lock(); // we need to lock anyway since
								// we changed lastSourceAck
				locked = true;
				if (minAck > lastSourceAck)
					lastSourceAck = minAck;
			}
		} finally {
			if (locked) {
				m_mutex.unlock();
			}
		}
	}

	public void addChannels(MessageReceiverInterface receiver, String[] channels) throws MessagingException {
		m_mutex.lock();
		try {
			logger.debug("EventDemultiplexer.addChannels()");
			int idx = findReceiver(receiver);
			ReceiverRecord record = null;
	
			if (idx < 0) {
				// An unknown receiver is registered even when channels is null, and gets a new
				// connId so earlier queued messages for the same logical ID are discarded.
				record = new ReceiverRecord(receiver, this.nextConnId++);
				receivers.add(record);
			} else {
				record = receivers.get(idx);
			}
			if (channels == null) {
				return;
			}
			for (int i = 0; i < channels.length; i++) {
				String channel = channels[i];
				logger.debug("EventDemultiplexer.addChannels() - Adding channel \""
						+ channel + "\"");
				// The empty string is the wildcard, but it is also counted in channelCounts, so it
				// appears in the upstream subscription set.
				if (channel.equals("")) {
					record.wildcardCount++;
				}
				if (record.channelCounts.containsKey(channel)) {
					record.channelCounts.put(channel, new Integer(record.channelCounts
							.get(channel).intValue() + 1));
				} else {
					record.channelCounts.put(channel, new Integer(1));
				}
				// Subscribing to this channel also counts as a hidden wildcard, letting the
				// receiver get hidden-channel events.
				if (channel.equals(EventMessage.HIDDEN_CHANNEL)) {
					record.hiddenWildcardCount++;
				}
			}
			sortOutSubscriptionsLocked();
		} finally {
			m_mutex.unlock();
		}
	}

	public void removeChannels(MessageReceiverInterface receiver, String[] channels)
			throws MessagingException {
		m_mutex.lock();
		try {
			int idx = findReceiver(receiver);
			ReceiverRecord record;
	
			if (idx < 0) {
				return;
			}
			record = receivers.get(idx);
			if (channels == null) {
				return;
			}
			for (int i = 0; i < channels.length; i++) {
				String channel = channels[i];
				// A null or empty name decrements wildcardCount; "" is also counted in
				// channelCounts, as addChannels counted it there as well.
				if (channel == null || channel.equals("")) {
					if (record.wildcardCount != 0) {
						record.wildcardCount--;
					}
				}
				if (channel != null && record.channelCounts.containsKey(channel)) {
					int value = record.channelCounts.get(channel).intValue();
	
					// Counts let several subscriptions to one channel be removed one at a time;
					// the key goes once the last is removed.
					if (value > 1) {
						record.channelCounts.put(channel, new Integer(value - 1));
					} else {
						record.channelCounts.remove(channel);
					}
					if (channel.equals(EventMessage.HIDDEN_CHANNEL)
							&& record.hiddenWildcardCount != 0) {
						record.hiddenWildcardCount--;
					}
				}
			}
			sortOutSubscriptionsLocked();
		} finally {
			m_mutex.unlock();
		}
	}

	public void removeAllChannels(MessageReceiverInterface receiver)
			throws MessagingException {
		logger.debug("EventDemultiplexer.removeAllChannels()");
		m_mutex.lock();
		try {
			int idx = findReceiver(receiver);
			ReceiverRecord record;
	
			if (idx < 0) {
				return;
			}
			record = receivers.get(idx);
			// The record, and its sequence extents, stay registered; only its subscriptions are
			// dropped.
			record.clear();
			sortOutSubscriptionsLocked();
		} finally {
			m_mutex.unlock();
		}
		logger.debug("EventDemultiplexer.removeAllChannels() - Done");
	}

	public void disconnect(MessageReceiverInterface receiver) throws MessagingException {
		m_mutex.lock();
		try {
			int idx = findReceiver(receiver);
			if (idx < 0) {
				return;
			}
			receivers.remove(idx);
			sortOutSubscriptionsLocked();
		} finally {
			m_mutex.unlock();
		}
	}

	/**
	 * Rebuilds the union of all receivers' channels; called with the lock held, so upstream calls
	 * are made under it.
	 */
	private void sortOutSubscriptionsLocked() throws MessagingException {
		logger.debug("EventDemultiplexer.sortOutSubscriptionsLocked()");
		Set<String> newChannelSubscriptions = new HashSet<String>();
		ReceiverRecord recv;

		for (int j = 0; j < receivers.size(); j++) {
			recv = receivers.get(j);

			Iterator<String> it = recv.channelCounts.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (! newChannelSubscriptions.contains(key)) {
					newChannelSubscriptions.add(key);
				}
			}
		}

		ensureChannelSubscription(newChannelSubscriptions);
	}

	private void ensureChannelSubscription(Set<String> newChannelSubscriptions) throws MessagingException {
		/* First construct the set to add & remove */
		Set<String> channelsToAdd = new HashSet<String>();
		for (String channel : newChannelSubscriptions) {
			if (!channelSubscriptions.contains(channel)) {
				channelsToAdd.add(channel);
			}
		}
		Set<String> channelsToRemove = new HashSet<String>();
		for (String channel : channelSubscriptions) {
			if (!newChannelSubscriptions.contains(channel)) {
				channelsToRemove.add(channel);
			}
		}
		
		/* Now perform add/remove */
		if (!channelsToAdd.isEmpty()) {
			String[] channels = new String[channelsToAdd.size()];;
			channelsToAdd.toArray(channels);
			sender.addChannels(channels);
		}

		if (!channelsToRemove.isEmpty()) {
			String[] channels = new String[channelsToRemove.size()];;
			channelsToRemove.toArray(channels);
			sender.removeChannels(channels);
		}

		/* Update local channel subscriptions */
		this.channelSubscriptions = newChannelSubscriptions;
	}

	/***********************************************************************
	 * ReceiverRecord
	 * 
	 * Used to represent the specification of what channels a downstream
	 * receiver is fetching, in the form of a wildcard flag and mapping of
	 * channel names to counts. We maintain both of these since we need to
	 * correctly handle additions and removals of channel subscriptions from
	 * downstream receivers. ReceiverRecord also maintains a list of source
	 * sequence / target sequence extents so we can do ACKs.
	 */
	private static class ReceiverRecord {

		MessageReceiverInterface receiver;

		int wildcardCount;

		int inputWildcardCount;

		int hiddenWildcardCount;

		Map<String, Integer> channelCounts;

		List<SequenceNumExtent> extents;

		long nextTarget;

		long lastRealSourceAck;

		long logicalId;

		long connId;

		ReceiverRecord(MessageReceiverInterface receiver, long connId) {
			this.channelCounts = new HashMap<String, Integer>();
			this.extents = new ArrayList<SequenceNumExtent>();
			this.receiver = receiver;
			wildcardCount = 0;
			hiddenWildcardCount = 0;
			// Target numbers for each receiver start at 1 and run without gaps.
			nextTarget = 1;
			lastRealSourceAck = 0;
			logicalId = receiver.getComponentIDs().getLogicalID();
			this.connId = connId;
		}

		boolean empty() {
			return (wildcardCount == 0 && channelCounts.isEmpty());
		}

		void sendMessage(Message message, Map<Long, PendingMessageEntry> pendingMessages)
				throws MessagingException {
			long sourceFirst = message.firstSequenceNum;
			long sourceLast = message.lastSequenceNum;

			if (logger.debugEnabled())
				logger.debug("EventDemultiplexer$ReceiverRecord.sendMessage() - sourceFirst="
						+ sourceFirst + ", sourceLast=" + sourceLast);
			// Shifts the message into this receiver's target space. E.g. source 10..12 with
			// nextTarget 4 becomes 4..6, with an extent mapping 10→4, length 3.
			message.lastSequenceNum = message.lastSequenceNum - message.firstSequenceNum
					+ nextTarget;
			message.firstSequenceNum = nextTarget;
			// An extent is only extended when the source range directly follows it, keeping one
			// extent per contiguous source run.
			if (!extents.isEmpty()
					&& extents.get(extents.size() - 1).getSourceAfter() == sourceFirst) {
				// sourceFirst abuts just after last one.
				// So just extend length
				extents.get(extents.size() - 1).length += sourceLast - sourceFirst + 1;
			} else {
				extents.add(new SequenceNumExtent(sourceFirst, nextTarget, sourceLast - sourceFirst
						+ 1));
			}
			nextTarget += sourceLast - sourceFirst + 1;
			// Send on
			PendingMessageEntry msglist = null;
			// The map key is the logical ID; all messages for one receiver in this call share one
			// entry and keep their order.
			if (pendingMessages.get(logicalId) != null) {
				msglist = pendingMessages.get(logicalId);
			} else {
				msglist = new PendingMessageEntry(new ArrayList<Message>(), connId);
				pendingMessages.put(logicalId, msglist);
			}
			msglist.messages.add(message);
		}

		void sendAck(long lastSequenceNumber) {
			int i;
			SequenceNumExtent extent;
			long sourceSeq;

			if (logger.debugEnabled())
				logger
						.debug("EventDemultiplexer$ReceiverRecord.sendAck() - lastSequenceNumber="
								+ lastSequenceNumber
								+ ", extents.size()="
								+ extents.size());
			for (i = 0; i < extents.size(); i++) {
				extent = extents.get(i);

				// Acks for targets in no extent are silently ignored.
				if (extent.containsTarget(lastSequenceNumber)) {
					// E.g. extent source 10, target 4, length 3: an ack of target 5 maps to source
					// 11.
					sourceSeq = extent.sourceFirst
							+ (lastSequenceNumber - extent.targetFirst);

					if (logger.debugEnabled())
						logger.debug("EventDemultiplexer$ReceiverRecord.sendAck() - extents[" + i
								+ "] contains target, extent.sourceFirst=" + extent.sourceFirst
								+ ", extent.targetFirst=" + extent.targetFirst + ", extent.length="
								+ extent.length + ", calculated sourceSeq=" + sourceSeq);
					if (lastRealSourceAck < sourceSeq) {
						if (logger.debugEnabled())
							logger
									.debug("EventDemultiplexer$ReceiverRecord.sendAck() - setting lastRealSourceAck="
											+ sourceSeq);

						lastRealSourceAck = sourceSeq;
						// Earlier extents are fully acked once a later one is hit, so they are
						// dropped; the hit extent stays, as it may be only partly acked.
						if (i > 0) {
							int del;

							for (del = 0; del < i; del++) {
								extents.remove(0);
							}
						}
					} else {
						logger.debug("EventDemultiplexer$ReceiverRecord.sendAck() - ignoring ack");
					}
					return;
				}
			}
		}

		void clear() {
			wildcardCount = 0;
			hiddenWildcardCount = 0;
			channelCounts.clear();
		}

		long lastSourceAck(long lastSourceSent) {
			SequenceNumExtent last;

			if (extents.isEmpty()) {
				// nothing sent, hence it is acked
				return lastSourceSent;
			}
			last = extents.get(extents.size() - 1);

			// If everything sent to this receiver is acked, it holds back nothing, so the whole
			// source sent so far counts as acked, including events it never got.
			if (last.getSourceAfter() - 1 == lastRealSourceAck) {
				return lastSourceSent;
			}
			return lastRealSourceAck;
		}

		public String toString() {
			return "ReceiverRecord " + receiver + " extents=" + extents + " and channelCount="
					+ channelCounts + ((wildcardCount > 0) ? " and wildcard" : "")
					+ ((hiddenWildcardCount > 0) ? " and input wildcard" : "");
		}

		/**
		 * SequenceNumExtent
		 * 
		 * Extent is an object representing a source-seq, target-seq mapping.
		 * Within a ReceiverRecord we need to maintain a set of all
		 * source-sequence numbers that need to be acknowledged in order to
		 * calculate when the message can be sent back to the controller.
		 */
		private static class SequenceNumExtent {
			long sourceFirst;

			long targetFirst;

			long length;

			SequenceNumExtent(long sourceFirst, long targetFirst, long length) {
				this.sourceFirst = sourceFirst;
				this.targetFirst = targetFirst;
				this.length = length;
			}

			SequenceNumExtent() {
			}

			long getSourceFirst() {
				return sourceFirst;
			}

			long getTargetFirst() {
				return targetFirst;
			}

			long getSourceAfter() {
				return sourceFirst + length;
			}

			long getTargetAfter() {
				return targetFirst + length;
			}

			boolean containsTarget(long target) {
				// Half-open range: targetFirst inclusive, targetFirst + length exclusive.
				return (targetFirst <= target && (targetFirst + length) > target);
			}
		}

		long getLogicalId() {
			return logicalId;
		}
	}

}
