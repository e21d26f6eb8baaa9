package com.raldemex.message;

/** 
 * Remote (i.e. cross-process) interface for representing a proxy of a 
 * local endpoint for receiving messages from a remote MessageSender.
 */
public interface MessageReceiverRemoteInterface extends MessageReceiverInterface {
	/**
	 * Disconnect from the remote process.
	 * 
	 * @param clean
	 * @param message
	 * @throws MessagingException
	 */
	void disconnectFromRemote(boolean clean, String message) throws MessagingException;
	
	/**
	 * @return the name of the process at the other end.
	 */
	String getRemoteProcessName();
	
	/**
	 * @return The address of the process at the other end. 
	 */
	String getRemoteAddress();
	
	
	/**
	 * Disconnect this receiver.
	 */
	public void disconnect() throws MessagingException;
	
	/**
	 * Set the limit on outstanding messages.
	 * 
	 * @param limited A false value means no limit; a true value indicates limited.
	 * @param maximum the maximum
	 */
	public void setMaximumOutstanding(boolean limited, double maximum);


}
