package com.raldemex.message;

/**
 * The sender side of a connection, as its receiver calls it: acknowledgements, errors and the
 * receiver's channel subscriptions.
 */
public interface MessageSenderInterface
{
	/**
	 * The ids of the sender.
	 */
	public ComponentIDTuple getComponentIDs();

	/** Acknowledges every message up to and including sequenceNum. */
	public void sendAck(long sequenceNum) throws MessagingException;

	/**
	 * An ack, or for a nack a request to resend the messages from lowestToReplay (0 for the oldest
	 * unacknowledged one) up to sequenceNum.
	 */
	public void sendAck(long sequenceNum, boolean nack, long lowestToReplay) throws MessagingException;

	/** Reports a problem with the message sequenceNum; it arrives before that message's ack. */
	public void sendError(long sequenceNum, int errorLevel, String message);

	/**
	 * The channel lists change which channels the receiver is subscribed to on this sender.
	 */
	public void addChannels(String[] channels) throws MessagingException;

	public void removeChannels(String[] channels) throws MessagingException;

	/**
	 * This takes no list, and MessageSender_Proxy sends it with a null one.
	 */
	public void removeAllChannels() throws MessagingException;
}
