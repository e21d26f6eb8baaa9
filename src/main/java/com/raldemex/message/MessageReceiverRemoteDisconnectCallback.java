package com.raldemex.message;

/**
 * Callback invoked when a remote sender connection is disconnected.
 */
public interface MessageReceiverRemoteDisconnectCallback {
	/**
	 * clean and message come from whichever side started the disconnect.
	 */
	void onReceiverRemoteDisconnect(MessageSenderRemoteInterface sender, boolean clean, String message);
}
