/*
 * Checks that a channel change on a MessageConnection returns once the other end has handled it,
 * while a message sent meanwhile waits for a lock. Two connections are opened over a loopback
 * socket pair. The test holds the class lock while subscribing, and the remote end's message
 * handler needs that same lock.
 */
package com.raldemex.transport.rpc;

import static org.junit.Assert.assertEquals;

import com.raldemex.message.Message;
import com.raldemex.message.MessagingException;

import java.io.BufferedInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MessageConnectionTest
{
	/** Records what it is handed; the sender end sends a message before making a channel change. */
	static class Recorder implements MessageConnection.Handler
	{
		final List<String> seen = new ArrayList<String>();
		MessageConnection connection;

		public void onMessage(Message message, boolean requestAck)
		{
			// This is the lock the test holds around sendChannels, so the message is recorded only
			// after the test releases it.
			synchronized (MessageConnectionTest.class) {
				seen.add("message " + message.getType());
			}
		}

		public void onChannels(short op, String[] channels) throws MessagingException
		{
			// Sends message type 5 back before recording the channel, then sleeps 200 ms so the
			// message can reach the other end, where it stays blocked on the lock.
			connection.sendMessage(new Message(1, 5), false);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new MessagingException("interrupted");
			}
			seen.add("channels " + channels[0]);
		}

		public void onDisconnect(boolean clean, String reason)
		{
		}

		public void onConnectionLost(String reason)
		{
		}
	}

	private static MessageConnection open(Socket socket, Recorder handler) throws Exception
	{
		MessageConnection connection = new MessageConnection(socket, new InputStream(new BufferedInputStream(socket.getInputStream())));
		// Set before start so that onChannels can send over it.
		handler.connection = connection;
		connection.start(handler);
		return connection;
	}

	@Test
	public void aChannelChangeReturnsOnceMadeWhileFramesWaitForTheChangersLock() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort())) {
			Recorder senderEnd = new Recorder(), receiverEnd = new Recorder();
			open(server.accept(), senderEnd);
			MessageConnection connection = open(client, receiverEnd);
			// The message that the sender end sends first is handed over only once this lock is
			// free, as when a demultiplexer subscribes under the lock that routing takes.
			synchronized (MessageConnectionTest.class) {
				connection.sendChannels(MessageConnection.ADD_CHANNELS, new String[] {"a"});
				// Checked right after sendChannels returns and still inside the lock, so the
				// change has been made while message 5 is still waiting.
				assertEquals("[channels a]", senderEnd.seen.toString());
			}
			// Polls for up to about 2 seconds once the lock is free.
			for (int i = 0; i < 100 && receiverEnd.seen.isEmpty(); i++)
				Thread.sleep(20);
			synchronized (MessageConnectionTest.class) {
				// Read under the lock because onMessage writes the list under it.
				assertEquals("[message 5]", receiverEnd.seen.toString());
			}
		}
	}
}
