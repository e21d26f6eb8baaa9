package com.raldemex.message;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;

import java.io.IOException;

/**
 * One numbered message from a sender to a receiver. Type 0 is an event sequence and uses one
 * sequence number per event; types 1 (inject monitor script), 2 (inject Java), 6 (inject CDP),
 * 3 (delete name), 4 (force delete name) and 5 (delete all) use one number each.
 */
public class Message
{
	/** The bytes EventMessage.serialise writes before an event's body. */
	private static final int EVENT_HEADER_LENGTH = 14;

	private final int type;
	public EventSeq events;
	public long firstSequenceNum;
	public long lastSequenceNum;
	private String name;
	private InjectFragment injectFragment;

	public Message(long firstSequenceNum, EventSeq events)
	{
		this.type = 0;
		this.events = events;
		this.firstSequenceNum = firstSequenceNum;
		// One number per event: first 10 with 3 events gives last 12; an empty sequence gives last
		// = first - 1.
		this.lastSequenceNum = firstSequenceNum + events.number - 1;
	}

	public Message(long sequenceNum, int type)
	{
		this.type = type;
		this.firstSequenceNum = sequenceNum;
		this.lastSequenceNum = sequenceNum;
	}

	public Message(long sequenceNum, int type, String name)
	{
		this(sequenceNum, type);
		this.name = name;
	}

	public Message(long sequenceNum, int type, InjectFragment injectFragment)
	{
		this(sequenceNum, type);
		this.injectFragment = injectFragment;
	}

	public int getType()
	{
		return type;
	}

	/** The events of a type 0 message, else null. */
	public EventSeq getEventSeq()
	{
		return events;
	}

	public long getFirstSequenceNumber()
	{
		return firstSequenceNum;
	}

	public long getLastSequenceNumber()
	{
		return lastSequenceNum;
	}

	/** The name of a delete message (types 3 and 4), else null. */
	public String getName()
	{
		return name;
	}

	/** The code of an inject message (types 1, 2 and 6), else null. */
	public InjectFragment getInjectFragment()
	{
		return injectFragment;
	}

	/**
	 * Joins neighbouring event messages whose sequence numbers follow on into one, in place, and
	 * returns the new count. Other messages are left as they are. The messages themselves are not
	 * changed, since a store may still hold them.
	 */
	public static int merge(Message[] messages, int count)
	{
		int merged = 0;
		for (int i = 0; i < count; i++) {
			Message next = messages[i];
			Message last = merged > 0 ? messages[merged - 1] : null;
			// Only unbroken runs join: 1..3 and 4..6 become 1..6, while 1..3 and 5..6 stay apart.
			if (last != null && last.type == 0 && next.type == 0 && last.lastSequenceNum + 1 == next.firstSequenceNum) {
				// A copy is built rather than appending to last.events, since a store may still
				// hold that message.
				EventSeq joined = new EventSeq(last.events, 0, last.events.number);
				for (int j = 0; j < next.events.number; j++)
					joined.appendEventMessage(next.events.events[j]);
				messages[merged - 1] = new Message(last.firstSequenceNum, joined);
			} else {
				messages[merged++] = next;
			}
		}
		// Clears the tail so the array holds no stale references past the new count.
		for (int i = merged; i < count; i++)
			messages[i] = null;
		return merged;
	}

	/**
	 * Writes the message in the form described in transport.rpc.ControlConnection.
	 */
	public void write(OutputStream out, boolean requestAck) throws IOException
	{
		// The type is written as a single byte.
		out.putInt8((short) type);
		out.putUInt64(firstSequenceNum);
		out.putUInt64(lastSequenceNum);
		switch (type) {
		case 0:
			out.putUInt32(events.number);
			// Each event is first serialised into a stream that throws the bytes away, only to
			// learn its size; subtracting the header gives the body length written on the second
			// pass.
			OutputStream counter = new OutputStream(java.io.OutputStream.nullOutputStream());
			for (int i = 0; i < events.number; i++) {
				// Each event gets its own sequence number, firstSequenceNum + i, and
				// EVENT_HEADER_LENGTH must match what serialise writes.
				int length = events.events[i].serialise(counter, requestAck, firstSequenceNum + i, 0) - EVENT_HEADER_LENGTH;
				events.events[i].serialise(out, requestAck, firstSequenceNum + i, length);
			}
			break;
		case 3:
		case 4:
			out.putNullTerminatedStringWithLenPrefix(4, name);
			break;
		case 5:
			break;
		// Types 1, 2 and 6, and any other type, write the inject fragment, so it must be set.
		default:
			injectFragment.write(out);
		}
	}

	public static Message read(InputStream in) throws IOException
	{
		int type = in.getInt8();
		long first = in.getUInt64();
		// Ignored, since the constructor works it out again from the first number and the event
		// count.
		in.getUInt64(); // the last number, which follows from the first and the type
		switch (type) {
		case 0:
			int count = (int) in.getUInt32();
			// Sized from the count on the wire before any event is read.
			EventSeq events = new EventSeq(count);
			for (int i = 0; i < count; i++) {
				// The per-event header fields after the length are read and skipped without any
				// check.
				int length = (int) in.getUInt32();
				in.getBool();
				in.getInt8();
				in.getUInt64();
				events.appendEventMessage(new EventMessage(in, length));
			}
			return new Message(first, events);
		case 3:
		case 4:
			return new Message(first, type, in.getNullTerminatedStringWithLenPrefix(4));
		case 5:
			return new Message(first, type);
		default:
			return new Message(first, type, InjectFragment.read(in));
		}
	}

	public String toString()
	{
		return "Message<type " + type + ", " + firstSequenceNum + ".." + lastSequenceNum + (events == null ? "" : ", " + events.number + " events") + ">";
	}
}
