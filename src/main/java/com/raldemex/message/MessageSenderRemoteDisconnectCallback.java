package com.raldemex.message;

/**
 * Callback interface to get notified whenever a sender side of TCP connection
 * is disconnected. This may be because the sender disconnected the TCP 
 * connection or because the receiver disconnected TCP connection with the 
 * sender.
 */
public interface MessageSenderRemoteDisconnectCallback
{
	/**
	 * This method will be called on by the library whenever a remote receiver
	 * disconnects a connection to a sender process instantiated by this 
	 * receiver OR a remote sender disconnects the TCP connection with this 
	 * receiver.
	 * 
	 * @param senderConnection This parameter is the proxy representing the 
	 * 			sender connection. Receiver can use this proxy to resend any 
	 * 			messages in the buffer when the disconnection (that triggered
	 * 			the callback) takes place.
	 * @param suddenLoss (see DisconnectionCallbacks for details)
	 * @param reason describes the condition which led to disconnection
	 */
	public void onSenderRemoteDisconnect(
		MessageReceiverRemoteInterface senderConnection,
		boolean suddenLoss,
		String reason);
}
