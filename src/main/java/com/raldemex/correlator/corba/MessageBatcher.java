package com.raldemex.correlator.corba;

import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverInterface;
import com.raldemex.message.MessagingException;
import com.raldemex.util.Logger;

import java.util.ArrayDeque;

/**
 * A thread that collects messages and passes them on to a target in batches: it waits delay
 * milliseconds after the first message of a batch for more to arrive, takes up to maxBatch of
 * them, and merges neighbouring event messages before it sends them.
 */
public class MessageBatcher extends Thread
{
	private static final Logger logger = Logger.getLogger(MessageBatcher.class);

	private final MessageReceiverInterface target;
	private final int maxBatch;
	private final long delay;
	private final ArrayDeque<Message> queue = new ArrayDeque<Message>();
	private boolean requestAck;
	private boolean finished;

	/**
	 * @param name the thread's name, or null for a default one
	 */
	public MessageBatcher(MessageReceiverInterface target, String name, int maxBatch, long delay, boolean daemon)
	{
		// The default name uses the target's toString().
		super(name == null ? "MessageBatcher for " + target : name);
		this.target = target;
		this.maxBatch = maxBatch;
		this.delay = delay;
		setDaemon(daemon);
	}

	/**
	 * Queues the message and returns at once. A batch asks for an ack when any of its messages
	 * does.
	 */
	public synchronized void sendMessage(Message message, boolean requestAck) throws MessagingException
	{
		if (finished)
			throw new MessagingException("The message batcher has finished");
		queue.add(message);
		// OR-ed in, so one message asking for an ack makes its whole batch ask for one.
		this.requestAck |= requestAck;
		notifyAll();
	}

	/**
	 * Stops the thread and discards the messages it still holds.
	 */
	public synchronized void finish()
	{
		finished = true;
		// The dropped messages are never sent, and later sendMessage calls throw.
		queue.clear();
		notifyAll();
	}

	public void run()
	{
		try {
			while (true) {
				synchronized (this) {
					while (queue.isEmpty() && !finished)
						wait();
					// A finished batcher stops even if the queue still held messages.
					if (finished)
						return;
				}
				// The sleep runs outside the lock, so senders can keep queuing while the batch
				// fills.
				if (delay > 0)
					Thread.sleep(delay);
				Message[] batch;
				int count;
				boolean ack;
				synchronized (this) {
					// Checked again because finish() may have been called during the sleep.
					if (finished)
						return;
					// Messages beyond maxBatch stay queued for the next round, which sleeps again.
					count = Math.min(queue.size(), maxBatch);
					batch = new Message[count];
					for (int i = 0; i < count; i++)
						batch[i] = queue.poll();
					ack = requestAck;
					// The flag carries over only while messages are still queued; an emptied queue
					// resets it.
					requestAck = !queue.isEmpty() && requestAck;
				}
				// Merged outside the lock, so sending never blocks sendMessage().
				count = Message.merge(batch, count);
				for (int i = 0; i < count; i++) {
					try {
						target.sendMessage(batch[i], ack);
					} catch (MessagingException e) {
						logger.warn("MessageBatcher.run() - " + this + " failed to send " + batch[i] + ": " + e.getMessage());
					}
				}
			}
		} catch (InterruptedException e) {
			// An interrupt ends the thread without sending what is still queued.
			logger.debug("MessageBatcher.run() - " + this + " interrupted");
		}
	}
}
