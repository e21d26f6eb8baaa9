package com.raldemex.event;

import com.raldemex.EngineException;

/**
 * Supplies events to a connected EventConsumer until it is disconnected.
 */
public interface EventSupplier
{
	/**
	 * Stops the flow of events to the consumer.
	 */
	public void disconnect() throws EngineException;
}
