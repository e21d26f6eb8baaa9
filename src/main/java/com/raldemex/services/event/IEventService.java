package com.raldemex.services.event;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * A service that connects an application to a correlator, to send events to it and to receive
 * events on channels.
 */
public interface IEventService
{
    /**
     * Bound property fired when the service becomes connected or disconnected; its values are
     * Booleans.
     */
    public static String PROPERTY_CONNECTED = "com.raldemex.services.event.IEventService.Connected";

    /**
     * @return the engine client the service uses to talk to the correlator, or null once disposed
     */
    public EngineClientInterface getEngineClient();

    /**
     * Returns the channel for the given channel names, creating it if it does not exist yet.
     * 
     * @param channelName one or more channel names, separated by commas, spaces or tabs; their
     *            order and repetitions do not matter
     * @param channelConfig the configuration of the channel
     * @return the channel
     */
    public IEventServiceChannel addChannel(String channelName, Map<String, Object> channelConfig);

    /**
     * @param channelName one or more channel names, as for {@link #addChannel(String, Map)}
     * @return the existing channel for these names, or null if there is none
     */
    public IEventServiceChannel getChannel(String channelName);

    /**
     * Removes and destroys the channel for the given channel names, if there is one.
     * 
     * @param channelName one or more channel names, as for {@link #addChannel(String, Map)}
     */
    public void removeChannel(String channelName);

    /**
     * Sends an event to the correlator and waits until the correlator has received it.
     * 
     * @param event the event to send
     * @throws EngineException if the event could not be sent
     */
    public void sendEvent(Event event) throws EngineException;

    /**
     * Destroys all channels and releases the service; it cannot be used afterwards. Calling it
     * again does nothing.
     */
    public void dispose();

    /**
     * Same as {@link #dispose()}.
     */
    public void destroy();

    /**
     * @return true once the service has been disposed
     */
    public boolean isDestroyed();

    /**
     * Sets whether channels created from now on disconnect themselves when their event queue
     * gets full.
     * 
     * @param disconnectIfSlow true to disconnect slow channels
     */
    public void setDisconnectIfSlow(boolean disconnectIfSlow);

    /**
     * Adds a listener for a bound property, such as {@link #PROPERTY_CONNECTED}.
     * 
     * @param propertyName the name of the property
     * @param listener the listener to add
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Removes a listener added with {@link #addPropertyChangeListener(String, PropertyChangeListener)}.
     * 
     * @param propertyName the name of the property
     * @param listener the listener to remove
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * @return true if the service is connected to the correlator with all its channels
     */
    public boolean isConnected();
}
