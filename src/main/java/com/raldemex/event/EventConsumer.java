package com.raldemex.event;

import com.raldemex.EngineException;

/**
 * Receives batches of events.
 */
public interface EventConsumer
{
	/**
	 * Called with each batch of events that arrives on the consumer's channels.
	 */
	public void sendEvents(Event[] events) throws EngineException;
}
