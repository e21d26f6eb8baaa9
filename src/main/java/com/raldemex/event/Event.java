package com.raldemex.event;

/**
 * One event: its text in the correlator's event syntax, the channel it is sent on or came from,
 * and its time.
 */
public class Event
{
	private String text;
	private String channel = "";
	private double time;

	public Event(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	public String getChannel()
	{
		return channel;
	}

	/**
	 * A null channel is the default channel "".
	 */
	public void setChannel(String channel)
	{
		this.channel = channel == null ? "" : channel;
	}

	public void setTime(double time)
	{
		this.time = time;
	}

	public String toString()
	{
		// Without a channel the text alone is printed; channel c with text E() prints "c",E().
		return channel.length() == 0 ? text : "\"" + channel + "\"," + text;
	}
}
