package com.raldemex.message;

/**
 * This interface represents a class that performs our acknowledgements for us.
 */
public interface MessageAcknowledgementThread extends Runnable {
	/**
	 * Add a sender that we're sending messages to.
	 * 
	 * @param id
	 * @param sender
	 */
	public void addSender(ComponentIDTuple id, MessageSenderInterface sender);
	
	/**
	 * Remove a sender that we are no longer sending messages to.
	 * 
	 * @param id
	 */
	public void removeSender(ComponentIDTuple id);
	
	/** Stop this ack/nak thread
	 */
	public void stop();
	
	/** immediately check if we need to ACK
	 */
	public void immediateAck();
}
