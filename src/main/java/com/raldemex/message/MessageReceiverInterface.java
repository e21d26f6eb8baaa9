package com.raldemex.message;

/**
 * An endpoint that receives messages from a sender.
 */
public interface MessageReceiverInterface
{
	/**
	 * The implementations shown treat this as sendMessage(message, false).
	 */
	public void sendMessage(Message message) throws MessagingException;

	/**
	 * @param requestAck whether the sender asks for the message to be acknowledged promptly
	 */
	public void sendMessage(Message message, boolean requestAck) throws MessagingException;

	public ComponentIDTuple getComponentIDs();
}
