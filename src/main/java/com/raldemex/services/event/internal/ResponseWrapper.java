package com.raldemex.services.event.internal;

import com.raldemex.event.Event;
import com.raldemex.services.event.IResponseWrapper;

/**
 * A simple ResponseWrapper class to store a message in a Event
 * implementation of the IResponseWrapper interface
 */
public class ResponseWrapper implements IResponseWrapper
{
    protected Event event = null;
    /**
     * Guarded by this object's monitor; it is set by releaseLock and consumed by waitOnLock.
     */
    protected boolean ready = false;

    /**
     * The ResponseWrapper constructor that stores the response event
     * 
     * @param event the event the response is stored in
     */
    public ResponseWrapper(Event event)
    {
        this.event = event;
    }

    /**
     * Get the response event from this ResponseWrapper
     * 
     * @return the event which is a response to the message sent
     * 
     * @see Event
     */
    @Override
    public Event getEvent()
    {
        return this.event;
    }

    /**
     * This method is used to unlock this wrapper (from another thread) once the response
     * has been read; note that synchronized ensures that this sets ready before the other thread is even
     * allowed to continue executing this.ready.
     */
    @Override
    public synchronized void releaseLock()
    {
        ready = true;
        this.notifyAll();
    }

    /**
     * This method is used by the RequestResponseHandler to keep the thread that put the response in waiting until the response
     * is read. Once it is set again by releaseLock it knows it can continue.
     */
    public synchronized void waitOnLock()
    {
        try
        {
            while (!ready)
            {
                this.wait();
            }
        }
        catch (InterruptedException ie)
        {
            // If interrupted, we should continue shutting down 
            Thread.currentThread().interrupt();
        }
        // ready gets set to false so that if waitOnLock is called for the same response, it is effectively no-operation
        ready = false;
    }
}
