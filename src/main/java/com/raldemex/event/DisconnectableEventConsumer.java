package com.raldemex.event;

import com.raldemex.EngineException;

/**
 * An EventConsumer that is told when its supplier is disconnected from the remote end.
 */
public interface DisconnectableEventConsumer extends EventConsumer
{
	/**
	 * Called when the supplier is disconnected from the remote end; reason says why.
	 */
	public void disconnect(String reason) throws EngineException;
}
