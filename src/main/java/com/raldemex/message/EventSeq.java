package com.raldemex.message;

import java.util.Arrays;

/**
 * A sequence of event messages; number counts the events appended, which may be fewer than the
 * array holds.
 */
public class EventSeq
{
	public int number;
	public EventMessage[] events;

	public EventSeq(int capacity)
	{
		events = new EventMessage[capacity];
	}

	/**
	 * A copy of count events of src starting at firstIdx.
	 */
	public EventSeq(EventSeq src, int firstIdx, int count)
	{
		// The copy has exactly count slots, so the next append grows the array.
		events = Arrays.copyOfRange(src.events, firstIdx, firstIdx + count);
		number = count;
	}

	public void appendEventMessage(EventMessage event)
	{
		if (number == events.length)
			events = Arrays.copyOf(events, Math.max(4, 2 * number));
		events[number++] = event;
	}

	public int getNumber()
	{
		return number;
	}

	public EventMessage[] getEventMessages()
	{
		// The whole array, with unused slots after number.
		return events;
	}
}
