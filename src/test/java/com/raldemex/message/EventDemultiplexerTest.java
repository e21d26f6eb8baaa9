/*
 * Tests the event demultiplexer, which fans one upstream event message out to downstream receivers
 * by channel and maps their acknowledgements back to upstream sequence numbers. Upstream records
 * the acks it is sent and the union of subscribed channels. Downstream records the messages it
 * receives and supplies its component ID. One receiver subscribes to "a" and one to the wildcard
 * "", then four events are sent to check routing, renumbering, ack mapping and unsubscription.
 */
package com.raldemex.message;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class EventDemultiplexerTest
{
	/** Records what the demultiplexer tells its upstream sender. */
	static class Upstream extends MessageReceiverAdapter implements MessageSenderInterface
	{
		final List<Long> acks = new ArrayList<Long>();
		final HashSet<String> channels = new HashSet<String>();
		public void sendAck(long seq) { acks.add(seq); }
		/**
		 * Only the sequence number is kept; the nack flag and the lowest value are dropped.
		 */
		public void sendAck(long seq, boolean nack, long lowest) { acks.add(seq); }
		public void sendError(long seq, int level, String message) { }
		public void addChannels(String[] c) { channels.addAll(Arrays.asList(c)); }
		public void removeChannels(String[] c) { channels.removeAll(Arrays.asList(c)); }
		public void removeAllChannels() { channels.clear(); }
	}

	/** A downstream receiver that records the messages it gets. */
	static class Downstream extends MessageReceiverAdapter
	{
		final long id;
		final List<Message> messages = new ArrayList<Message>();
		Downstream(long id) { this.id = id; }
		public void sendMessage(Message m, boolean requestAck) { messages.add(m); }
		public ComponentIDTuple getComponentIDs() { return new ComponentIDTuple(0, id); }
	}

	/**
	 * Builds one event message whose events carry the given channels in order; first is the
	 * sequence number given to the message.
	 */
	static Message events(long first, String... channels)
	{
		EventSeq seq = new EventSeq(channels.length);
		for (String c : channels)
			seq.appendEventMessage(new EventMessage("E()", c));
		return new Message(first, seq);
	}

	@Test
	public void routesByChannelAndMapsAcksBackToTheSource() throws Exception
	{
		Upstream upstream = new Upstream();
		EventDemultiplexer demux = new EventDemultiplexer(upstream);
		Downstream onA = new Downstream(1), all = new Downstream(2);
		demux.addChannels(onA, new String[] {"a"});
		demux.addChannels(all, new String[] {""});
		assertEquals(new HashSet<String>(Arrays.asList("a", "")), upstream.channels);

		// Source sequence numbers are 1 to 4: a, b, a, then the hidden-channel event.
		demux.sendMessage(events(1, "a", "b", "a", EventMessage.HIDDEN_CHANNEL + ".x"));

		// "a" gets two runs, renumbered 1 and 2; the wildcard gets all but the hidden event.
		assertEquals(2, onA.messages.size());
		assertEquals(1, onA.messages.get(0).firstSequenceNum);
		assertEquals(2, onA.messages.get(1).firstSequenceNum);
		assertEquals(1, all.messages.size());
		assertEquals(3, all.messages.get(0).events.number);
		assertEquals(0, upstream.acks.size());

		// The wildcard acks all three of its events, yet nothing goes upstream because "a" has
		// acked none of its own.
		demux.sendAck(all, 3);
		assertEquals(0, upstream.acks.size());
		demux.sendAck(onA, 1);
		assertEquals(Arrays.asList(1L), upstream.acks);
		// Target 2 of "a" is source 3; with everything acked the whole source, 4, is acked.
		demux.sendAck(onA, 2);
		assertEquals(Arrays.asList(1L, 4L), upstream.acks);

		demux.disconnect(onA);
		assertEquals(new HashSet<String>(Arrays.asList("")), upstream.channels);
		// Removing the wildcard drops it upstream too.
		demux.removeChannels(all, new String[] {""});
		assertEquals(new HashSet<String>(), upstream.channels);
	}
}
