package com.raldemex.message;

import java.util.HashSet;
import java.util.Set;

/**
 * The way out of connected senders to one remote receiver. Messages keep their senders' own
 * sequence numbers, and the receiver's acks go straight back to the sender through the receiver
 * proxy's callback.
 */
public class EventMultiplexer
{
	private final MessageReceiverRemoteInterface receiver;
	/**
	 * A set: connecting a sender twice counts once, and one disconnect removes it.
	 */
	private final Set<MessageSenderInterface> senders = new HashSet<MessageSenderInterface>();

	public EventMultiplexer(MessageReceiverRemoteInterface receiver)
	{
		this.receiver = receiver;
	}

	public synchronized void connect(MessageSenderInterface sender)
	{
		senders.add(sender);
	}

	/**
	 * Passes the message on to the receiver; a sender that is not connected is refused.
	 */
	public void sendMessage(MessageSenderInterface sender, Message message, boolean requestAck) throws MessagingException
	{
		synchronized (this) {
			if (!senders.contains(sender))
				throw new MessagingException("Sender " + sender + " is not connected to " + receiver);
		}
		// Sent outside the lock, so a slow receiver does not hold up connect() or disconnect(); a
		// sender disconnected just after the check may still get this message through.
		receiver.sendMessage(message, requestAck);
	}

	public synchronized void disconnect(MessageSenderInterface sender)
	{
		senders.remove(sender);
	}
}
