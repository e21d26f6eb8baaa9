/*
 * Holds one event with its channel, timestamp, priority and context, and converts it to and from
 * the rpc stream form. serialise writes a header (length, ack flag, a zero byte, sequence number),
 * then the body fields in the order the stream constructor reads them. Each constructor and
 * setChannel recompute the hidden flag from the channel prefix.
 */
package com.raldemex.message;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.Logger;

import java.io.IOException;

public class EventMessage {
	private static final Logger logger = Logger
			.getLogger(EventMessage.class);
	
	String event = "";
	String channel = "";
	boolean hiddenChannel;
	double timestamp = 0;
	int priority = 0;
	String context = "";
	
	/**
	 * Channel name prefix marking a channel as hidden.
	 */
	public static final String HIDDEN_CHANNEL="com.raldemex.input";
	
	/**
	 * A null channel keeps the empty default; event is stored as given, null included.
	 */
	public EventMessage(String _event, String _channel) {
		event = _event;
		if (null != _channel)
			channel = _channel;
		
		initHidden();
	}
	
	public EventMessage(String _event, String _channel, double _timestamp, 
			int _priority, String _context) { 
		// Delegating first sets event, channel and the hidden flag; setContext turns a null
		// context into an empty one.
		this(_event, _channel);
		timestamp = _timestamp;
		priority = _priority;
		setContext(_context);
		
		initHidden();
	}

	/**
	 * (Re)initialize internal state that mirrors/is derived from other variables' state.
	 * Must be called each time channel is changed.
	 */
	private void initHidden() {
		this.hiddenChannel = channel.startsWith(HIDDEN_CHANNEL); 
	}

	/**
	 * len is the body size counted from the stream position on entry, and it decides both the
	 * optional context read and the trailing skip.
	 */
	public EventMessage(InputStream in, int len) throws IOException {
		long offsetstart = in.getProcessCount();
		
		event = in.getNullTerminatedStringWithLenPrefix(4);
		if (event == null) {
			event = "";
		}
		channel = in.getNullTerminatedStringWithLenPrefix(4);
		if (channel == null) {
			channel = "";
		}
		// initHidden overwrites this flag at the end, so the channel prefix decides its final
		// value.
		hiddenChannel = in.getBool();
		
		timestamp = in.getFloat64();
		priority = in.getInt32();
	
		// Context is read only if more than its 4-byte length prefix remains: with 30 bytes
		// consumed and len 34, 34 < 34 fails and context stays empty; with len 40 it is read.
		if (in.getProcessCount() - offsetstart + 4 < len) {
			context = in.getNullTerminatedStringWithLenPrefix(4);
			if (context == null) {
				context = "";
			}
		}
	
		// skip any remaining bytes so the whole message is consumed
		while (in.getProcessCount() -  offsetstart < len) {
			in.getInt8();
		}
		
		initHidden();
	}
	
	public String getEvent() {
		return event;
	}
	
	public String getChannel() {
		return channel;
	}
	
	public void setChannel(String _channel) {
		logger.debug("EventMessage:setChannel: " + _channel);
		if (_channel == null) {
			channel = "";
		} else {
			channel = _channel;
		}
		
		initHidden();
	}
	
	public double getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(double _timestamp) {
		logger.debug("EventMessage:setTimestamp: " + _timestamp);
		timestamp = _timestamp;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int _priority) {
		logger.debug("EventMessage:setPriority: " + _priority);
		priority = _priority;
	}
	
	public String getContext() {
		return context;
	}

	public boolean getIsHiddenChannel() {
		return this.hiddenChannel;
	}
	
	public void setContext(String _context) {
		logger.debug("EventMessage:setContext: " + _context);
		if (_context == null) {
			context = "";
		} else {
			context = _context;
		}
	}
	
	@Override
	public String toString() {
		return "<"+event+" from channel \""+channel+"\" at "+timestamp+">";
	}

	/**
	 * Returns the bytes written, taken from the stream's running total; the length argument is
	 * written as given, not computed here.
	 */
	int serialise(OutputStream out,
			boolean requestAck,
			long seqNum, int length) throws IOException {
		
		long startBytesWritten = out.getBytesWritten();
		
		out.putUInt32(length);
		out.putBool(requestAck);
		out.putInt8((short) 0);
		out.putUInt64(seqNum);
		// Null strings go out as empty strings, so the reader always finds a length-prefixed
		// value.
		if (this.event != null) {
			out.putNullTerminatedStringWithLenPrefix(4, this.event);
		} else {
			out.putNullTerminatedStringWithLenPrefix(4, "");
		}
		if (this.channel != null) {
			out.putNullTerminatedStringWithLenPrefix(4, this.channel);
		} else {
			out.putNullTerminatedStringWithLenPrefix(4, "");
		}
		
		out.putBool(hiddenChannel);
		
		out.putFloat64(this.timestamp);
		
		out.putInt32(this.priority);
		
		if (this.context != null) {
			out.putNullTerminatedStringWithLenPrefix(4, this.context);
		} else {
			out.putNullTerminatedStringWithLenPrefix(4, "");
		}
		
		return (int)(out.getBytesWritten() - startBytesWritten);
	}
}
