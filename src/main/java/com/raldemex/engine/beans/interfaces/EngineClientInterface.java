package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.net.beans.interfaces.PingClientInterface;

/**
 * A bean that keeps a connection to a correlator open, sends events to it and receives the events
 * of registered consumers' channels. Besides "beanConnected" it reports through the bound property
 * "allConsumersConnected" whether it is connected with every registered consumer connected too.
 */
public interface EngineClientInterface extends PingClientInterface
{
	/** Name of the bound property that says whether the bean and all its consumers are connected. */
	public static String PROPERTY_ALL_CONSUMERS_CONNECTED = "allConsumersConnected";

	/**
	 * Starts connecting without blocking: a background thread retries until the bean and all its
	 * consumers are connected. Harmless when already connected or already trying.
	 */
	public void connectInBackground();

	/**
	 * @return true if the bean is connected and every registered consumer is connected to its
	 *         channels
	 */
	public boolean isAllConsumersConnected();

	/**
	 * Sends events to the correlator.
	 * 
	 * @param flush if true, waits until the correlator has received the events
	 * @param events the events to send
	 * @throws EngineException if the bean is not connected or the events could not be sent
	 */
	public void sendEvents(boolean flush, Event... events) throws EngineException;

	/**
	 * Registers a consumer for the given channels. It is connected at once when the bean is
	 * connected, otherwise on the next connection. Adding a registered consumer again replaces
	 * its channels.
	 * 
	 * @param consumer the consumer of the events
	 * @param channels the channels to receive; none means all channels
	 */
	public void addConsumer(EventConsumer consumer, String... channels);

	/**
	 * Disconnects a consumer from its channels and forgets it. Does nothing for an unknown consumer.
	 * 
	 * @param consumer the consumer to remove
	 */
	public void removeConsumer(EventConsumer consumer);
}
