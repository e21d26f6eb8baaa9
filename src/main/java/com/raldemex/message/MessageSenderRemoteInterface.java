package com.raldemex.message;

/**
 * This interface represents a connection from a proxy sender to a remote
 * receiver.
 */
public interface MessageSenderRemoteInterface extends MessageSenderInterface
{
	/**
	 * Disconnect from the remote receiver.
	 */
	public abstract void disconnect()
		throws MessagingException;
	
	/**
	 * Disconnect from the remote receiver. Extra arguments allow choosing whether 
	 * the sender should phone home to explain disconnection or not, and to describe
	 * the reason.
	 * 
	 * @param notifyRemote true allows the connection to be notified (so this 
	 * 					   class must be a callback
	 * 					  instance, see its documentation for more details 
	 * 					  about this callback). This parameter should be 
	 * 					  true if the messages are to continue
	 *                    with the receiver at a later stage (if the receiver 
	 *                    creates a proxy back to this 
	 *                    sender). It should be set to false if the 
	 *                    messages are not to be picked up by the 
	 *                    receiver again (and hence there is no need for it to
	 *                    contact this receiver and create another remote proxy
	 *                    to this receiver
	 * @param reason the human-readable reason for the disconnection
	 */
	public abstract void disconnectFromRemote(boolean notifyRemote,
		              String reason) throws MessagingException;
	
	/**
	 * Obtain the remote process name (i.e. identifier) of the sender back
	 * to which this connection is. This info gets passed on by the remote
	 * receiver to the local sender.
	 *
	 * @return Process name for the process to which this connection is 
	 * 			connected.
	 */
	public abstract String getRemoteProcessName();

	/**
	 * Obtain the remote address (i.e. hostname) of the sender back
	 * to which this connection is. This info gets passed on by the remote
	 * receiver to the local sender.
	 *
	 * @return either a DNS style name or an IP address (depending on what 
	 * 			was passed onto the receiver when the sender connected) 
	 */
	public abstract String getRemoteAddress();

	/**
	 * Obtain a proxy object if the local sender (created on the remote 
	 * process) implements the callbacks.
	 *
	 * @return proxy object of the receiver callback if present, or null
	 */
	public abstract MessageReceiverInterface getReceiverCallback();
}
