package com.raldemex.services.event.internal;

import com.raldemex.event.Event;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.util.Counter;
import com.raldemex.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestResponseHandler
{
    private static final Logger logger = Logger.getLogger(RequestResponseHandler.class);

    // messageCounter creates unique identifiers to be put in every request so that responses can be correlated with them
    private final Counter messageCounter = Counter.getInstance();

    private final Map<Long, Synchronizer> responsesAwaited = Collections.synchronizedMap(new HashMap<Long, Synchronizer>());

    // How long to wait for event service responses before timing out 
    private final long timeoutPeriod;

    // Makes sure that the RequestResponseHandler is not used to send more requests once it has been destroyed
    private volatile boolean destroyed;

    /**
     * Creates a RequestResponseHandler to manage requests and responses with timeouts. 
     *    
     * @param timeoutPeriod the length of time before timeout exceptions will be generated
     */
    public RequestResponseHandler(long timeoutPeriod)
    {
        this.timeoutPeriod = timeoutPeriod;
        destroyed = false;
    }

    /**
     * Generates a unique identifier to use as a messageId with a request
     * 
     * @param messageId a specific messageId to use; if null or 0 a new one is generated
     *                  
     * @return a unique identifier
     */
    public Long registerRequest(Long messageId)
    {
        // A value of 0 counts as "not supplied", so 0 can never be used as a caller-chosen ID.
        if (null == messageId || 0 == messageId)
        {
            messageId = new Long(messageCounter.getValue());
        }

        // The destroyed check and the put share the map's lock with destroy, so no entry can be
        // added after destroy has cleared the map.
        synchronized (responsesAwaited)
        {
            if (!destroyed)
            {
                Synchronizer synch = new Synchronizer();
                responsesAwaited.put(messageId, synch);
            }
        }
        // After destroy the ID is still returned but not registered, so getResponse for it returns
        // null at once.
        return messageId;
    }

    /**
     *  Cancels a request-response when an error occurs 
     */
    public void cancelRequest(Long messageId)
    {
        Synchronizer synch = responsesAwaited.remove(messageId);
        if (synch != null)
        {
            synch.cancel();
        }
    }

    /**
     * Places a response in the synchronizer and waits for the response to be read if enforceSequencing is set.
     * 
     * @param messageId the identifier for the message
     * @param responseEvent the response event
     * @param enforceSequencing if true guarantees that any prior queued responses for this channel will also have 
     *                          been successfully delivered (not just handled) before delivering another response.
     *                          
     * @return a boolean if the response is accepted. It may be rejected if it was received outside of the timeout period. 
     */
    public boolean putResponse(Long messageId, Event responseEvent, boolean enforceSequencing)
    {
        Synchronizer synch = responsesAwaited.get(messageId);
        if (synch == null)
        {
            return false;
        }

        ResponseWrapper responseWrapper = new ResponseWrapper(responseEvent);

        // put the response in the synchronizer - but keep it locked until it is read if enforceSequencing is set    
        boolean withinTimeout = synch.put(responseWrapper);
        // When enforceSequencing is set, the caller blocks until the reader calls releaseLock; a
        // response that arrives after a timeout is not waited on.
        if (withinTimeout && enforceSequencing)
        {
            responseWrapper.waitOnLock();
        }

        // This returns true even when the response came after a timeout; false only means no
        // request was registered under that ID.
        return true;
    }

    /**
     * Gets the response for a message Id by using this handler's default timeout.
     * 
     * @param messageId the message's unique identifer 
     * @return the responseWrapper containing the response event
     * @throws ResponseTimeoutException if no response arrives within the timeout
     */
    public IResponseWrapper getResponse(Long messageId) throws ResponseTimeoutException
    {
        return getResponse(messageId, timeoutPeriod);
    }

    /**
     * Gets the event response for a specified message Id.
     *
     * @param messageId the identifier for the message
     * @param timeout how long to wait for the response
     * @return the responseWrapper that returned with the event response
     * @throws ResponseTimeoutException if no response arrives within the timeout
     */
    public IResponseWrapper getResponse(Long messageId, long timeout) throws ResponseTimeoutException
    {
        Synchronizer synch = responsesAwaited.get(messageId);
        if (synch == null)
        {
            // An unknown, cancelled or already collected ID gives null instead of a timeout.
            return null;
        }

        IResponseWrapper response;
        try
        {
            response = synch.get(timeout);
        }
        catch (ResponseTimeoutException rte)
        {
            responsesAwaited.remove(messageId);
            // A timeout caused by destroy's cancel is reported as a null result instead of an
            // exception.
            if (destroyed)
            {
                return null;
            }
            logger.warn("EventService timed out waiting for response with messageId " + messageId + ": " + rte.getMessage());
            throw rte;
        }
        // The entry is removed after one successful get, so each ID yields only one response.
        responsesAwaited.remove(messageId);

        return response;
    }

    public void destroy()
    {
        logger.info("RequestResponseHandler.destroy() - called.");

        // The flag is set before the map is locked, so getResponse callers woken by cancel already
        // see the handler as destroyed.
        destroyed = true;

        synchronized (responsesAwaited)
        {
            // stop the synchronizers and indicate that any related requestors must timeout
            Iterator<Map.Entry<Long, Synchronizer>> iter = responsesAwaited.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<Long, Synchronizer> e = iter.next();
                logger.debug("EventService is cancelling request " + e.getKey());
                e.getValue().cancel();
                iter.remove();
            }
        }
    }
}
