package com.raldemex.services.event;

import com.raldemex.event.Event;

/**
 * Holds the event received in response to a request. Whoever reads the response must call
 * {@link #releaseLock()} afterwards, so a sender waiting for its response to be read can go on.
 */
public interface IResponseWrapper
{
    /**
     * @return the event which is a response to the message sent
     */
    public Event getEvent();

    /**
     * Tells the wrapper that its response has been read.
     */
    public void releaseLock();
}
