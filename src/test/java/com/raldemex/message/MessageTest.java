/*
 * Tests message merging and the wire format. The merge test checks that adjacent event messages
 * with consecutive sequence numbers are joined, while a non-event message or a gap stops the join.
 * The round-trip test writes an event, a code injection and a named message to one byte stream and
 * reads them back in order.
 */
package com.raldemex.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MessageTest
{
	@Test
	public void mergeJoinsOnlyNeighbouringEventRuns()
	{
		Message[] messages = {
			EventDemultiplexerTest.events(1, "a", "b"),
			EventDemultiplexerTest.events(3, "c"),
			new Message(4, 5),
			EventDemultiplexerTest.events(5, "d"),
			EventDemultiplexerTest.events(7, "e"),
		};
		Message first = messages[0];
		// Trace: messages 1-2 and 3 join into 1-3, and the type-5 message stays. Messages 5 and 7
		// stay apart because 6 is missing. Four messages remain and the last slot is set to null.
		assertEquals(4, Message.merge(messages, 5));
		assertEquals(1, messages[0].firstSequenceNum);
		assertEquals(3, messages[0].lastSequenceNum);
		assertEquals("c", messages[0].events.events[2].getChannel());
		assertEquals(5, messages[1].getType());
		assertEquals(7, messages[3].firstSequenceNum);
		assertNull(messages[4]);
		// The original first message still holds two events, so slot 0 now holds a different
		// message rather than the first one grown in place.
		assertEquals(2, first.events.number);
	}

	@Test
	public void writeAndReadKeepEventsAndInjections() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new OutputStream(bytes);
		EventSeq seq = new EventSeq(1);
		seq.appendEventMessage(new EventMessage("Tick(1, \"\u00e9\")", "ch", 2.5, 1, "main"));
		new Message(10, seq).write(out, true);
		// The read-back data is expected to be the 12 bytes starting at index 1, dropping the
		// leading x.
		InjectFragment code = new InjectFragment(11, 1, true, "xmonitor M {}".getBytes(), 1, 12);
		code.setFilename("m.mon");
		new Message(11, 1, code).write(out, false);
		new Message(12, 3, "M").write(out, false);

		InputStream in = new InputStream(new ByteArrayInputStream(bytes.toByteArray()));
		EventMessage event = Message.read(in).getEventSeq().getEventMessages()[0];
		assertEquals("Tick(1, \"\u00e9\")", event.getEvent());
		assertEquals("ch", event.getChannel());
		assertEquals(2.5, event.getTimestamp(), 0);
		assertEquals("main", event.getContext());
		InjectFragment read = Message.read(in).getInjectFragment();
		assertEquals("monitor M {}", new String(read.getData()));
		assertEquals("m.mon", read.getFilename());
		assertEquals("M", Message.read(in).getName());
		// The three reads must consume every byte written, so nothing trails the last message.
		assertEquals(bytes.size(), in.getProcessCount());
	}
}
