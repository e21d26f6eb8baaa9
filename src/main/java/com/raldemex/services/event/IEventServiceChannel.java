package com.raldemex.services.event;

import com.raldemex.event.EventConsumer;

/**
 * One or more channels of an {@link IEventService} on which events are received and handed to
 * the channel's listeners.
 */
public interface IEventServiceChannel
{
    /**
     * @return the channel names, sorted and joined with ", "
     */
    public String getName();

    /**
     * Adds a listener that receives the events arriving on this channel.
     * 
     * @param listener the listener to add
     */
    public void addEventListener(EventConsumer listener);

    /**
     * Removes a listener added with {@link #addEventListener(EventConsumer)}.
     * 
     * @param listener the listener to remove
     */
    public void removeEventListener(EventConsumer listener);
}
