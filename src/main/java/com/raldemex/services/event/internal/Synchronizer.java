package com.raldemex.services.event.internal;

import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.util.Logger;

/**
 * The class is used by the RequestResponseHandler to manage the interaction between threads that place a response
 * and threads that wait on the response. It is also used to manage timeouts.
 * Important note: the put and get methods in this class are fully synchronized with each other, i.e. it is not
 * possible (apart from some trivial known cases) for them to execute concurrently so beware of adding any
 * long-running computation to these methods.
 */
class Synchronizer
{
    /**
     * The response that is to be added.
     */
    private ResponseWrapper response;

    /**
     * This is a flag that indicate when the response is actually ready
     */
    private boolean ready = false;

    /**
     * This is a flag to indicate when the timeout value has expired and it should not be ready
     */
    private boolean timedout = false;

    protected final static Logger log = Logger.getLogger(Synchronizer.class);

    public Synchronizer()
    {
    }

    /**
     * Puts a response into this Synchronizer which can then be obtained with get() when it is ready.
     * Note: if the request timed-out prior to a response being received, the put will return immediately.
     */
    public synchronized boolean put(ResponseWrapper response)
    {
        assert (response != null);
        // A second put may only pass in the same wrapper again, never a different one.
        assert (this.response == null || this.response == response);
        // Once get has timed out or cancel has run, a late response is refused, and putResponse
        // does not block on it.
        if (timedout)
        {
            return false;
        }

        this.response = response;
        ready = true;
        notify();
        return true;
    }

    /**
     * Returns a reply to the request when it is ready. Events Service callers can be assured of response ordering
     * within a request because of the synchronization of get and put. This is made complicated by the fact that
     * "ready" is never reset, to avoid races where the put thread adds another value while the get thread is
     * returning.
     */
    public synchronized IResponseWrapper get(long timeoutPeriod) throws ResponseTimeoutException
    {
        long sleepTime = timeoutPeriod;
        
        long startTime = System.currentTimeMillis();
        boolean interrupted = false;
        
        while (!ready)
        {
            try
            {
                // A wake-up without ready, whether from cancel, a spurious wake-up or a plain
                // timeout, counts as a timeout. A spurious wake-up can therefore end the wait
                // early.
                this.wait(sleepTime);
                if (!ready)
                {
                    timedout = true;
                    if (interrupted) Thread.currentThread().interrupt();
                    // Its seems the waiting thread timedout waiting for the response
                    throw new ResponseTimeoutException("A response was not received within the timeout period (waited for "+ ((System.currentTimeMillis() - startTime)/1000) + "s)" );
                }
            }
            catch (InterruptedException ie)
            {
                interrupted = true;
                long stopTime = System.currentTimeMillis();
                long timeRan = stopTime - startTime;
                // After an interrupt, the wait continues for the rest of the period; with a 5000
                // ms timeout and an interrupt at 2000 ms, it waits 3000 ms more. If the period has
                // already passed, it waits 1 ms more. The interrupt is set again on the way out.
                sleepTime = Math.max(1, timeoutPeriod - timeRan);
            }
        }

        if (interrupted) Thread.currentThread().interrupt();
        return response;
    }

    /**
     * Cancels an outstanding request or response. 
     */
    public synchronized void cancel()
    {
        if(!ready) {
            // Setting this flag makes both the pending get and any later put fail.
            timedout = true; // make large assumptions that a put can't finish either!
        } else if (response != null) {
            // The response is already in place, so the producer blocked in waitOnLock is released.
            response.releaseLock();
        }
        this.notify(); 

    }
}
