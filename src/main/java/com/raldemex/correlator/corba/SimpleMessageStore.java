package com.raldemex.correlator.corba;

import com.raldemex.message.Message;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * The messages sent and not yet acknowledged, in sequence order, so that a nack can resend them.
 */
public class SimpleMessageStore
{
	/**
	 * Keyed by first sequence number, so iteration runs oldest first; a second message with the
	 * same first number replaces the earlier one.
	 */
	private final TreeMap<Long, Message> pending = new TreeMap<Long, Message>();
	private long nextSeqnum = 1;

	public synchronized void put(Message message)
	{
		pending.put(message.getFirstSequenceNumber(), message);
		// Never lowered by an out-of-order put: putting 1..5 and then 3..3 leaves 6.
		nextSeqnum = Math.max(nextSeqnum, message.getLastSequenceNumber() + 1);
	}

	/**
	 * Copies up to max of the oldest pending messages into out, leaving them pending, and returns
	 * how many.
	 */
	public synchronized int get(Message[] out, int max)
	{
		int count = 0;
		// out must have room for max entries.
		for (Iterator<Message> it = pending.values().iterator(); it.hasNext() && count < max; )
			out[count++] = it.next();
		return count;
	}

	/**
	 * Drops every message whose sequence numbers are all acknowledged by seq.
	 */
	public synchronized void gc(long seq)
	{
		for (Iterator<Message> it = pending.values().iterator(); it.hasNext(); ) {
			// Stops at the first message not fully acknowledged: with 1..5 and 6..9 pending, gc(7)
			// drops only 1..5.
			if (it.next().getLastSequenceNumber() > seq)
				break;
			it.remove();
		}
	}

	/**
	 * Copies into out, in order, up to max pending messages that hold a sequence number from
	 * "from" on (0 for the oldest), leaving them pending. lastReplayed[0] is set one past the last
	 * number copied, which is where the next call goes on. Returns how many, 0 when none is left.
	 */
	public synchronized int replay(Message[] out, int max, long from, long[] lastReplayed)
	{
		int count = 0;
		for (Message message : pending.values()) {
			if (count == max)
				break;
			// A message that starts before from is copied whole: from 4 with 1..5 pending copies
			// 1..5.
			if (message.getLastSequenceNumber() >= from) {
				out[count++] = message;
				// Left unchanged when nothing is copied.
				lastReplayed[0] = message.getLastSequenceNumber() + 1;
			}
		}
		return count;
	}

	/**
	 * One past the highest sequence number put since the last clear; 1 when none was.
	 */
	public synchronized long getNextSeqnum()
	{
		return nextSeqnum;
	}

	public synchronized void clear()
	{
		pending.clear();
		// Numbering starts again at 1.
		nextSeqnum = 1;
	}
}
