package com.raldemex.message;

/**
 * A receiver that discards what it is sent; subclasses override the methods they need.
 */
public class MessageReceiverAdapter implements MessageReceiverInterface
{
	public void sendMessage(Message message) throws MessagingException
	{
		// The same as sending with no ack requested.
		sendMessage(message, false);
	}

	public void sendMessage(Message message, boolean requestAck) throws MessagingException
	{
	}

	/**
	 * This process's physical id with logical id 0.
	 */
	public ComponentIDTuple getComponentIDs()
	{
		// A new tuple on each call, and every adapter in the process has logical id 0.
		return new ComponentIDTuple(ComponentIDTuple.generatePhysicalID(), 0);
	}
}
