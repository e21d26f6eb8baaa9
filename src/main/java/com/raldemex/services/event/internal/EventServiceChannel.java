package com.raldemex.services.event.internal;

import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.ThreadJoinManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A channel of an EventService: it registers a consumer for its channel names with the
 * EventService's engine client, queues the events that consumer receives, and hands them to
 * its listeners on a thread of its own.
 */
class EventServiceChannel implements IEventServiceChannel
{
    private final static Logger LOGGER = Logger.getLogger(EventServiceChannel.class);

    /**
     * How many received events may wait for the listeners.
     */
    static final int QUEUE_CAPACITY = 10000;

    /**
     * How long a full queue is waited on before checking again whether the channel was destroyed.
     */
    private static final long OFFER_WAIT_MILLIS = 100;

    /**
     * The normalised channel names joined with ", ".
     */
    private final String name;

    /**
     * The engine client the consumer is registered with.
     */
    private final EngineClientInterface engineClient;

    /**
     * If true, a full queue disconnects this channel; otherwise the engine's delivery waits for
     * room in the queue.
     */
    private final boolean disconnectIfSlow;

    /**
     * Bounded; what happens when it is full depends on disconnectIfSlow.
     */
    private final BlockingQueue<Event> queue = new ArrayBlockingQueue<Event>(QUEUE_CAPACITY);

    /**
     * Listeners may be added or removed while dispatch iterates; a listener removed during a batch
     * still gets that batch.
     */
    private final List<EventConsumer> listeners = new CopyOnWriteArrayList<EventConsumer>();

    /**
     * Set by destroy(); stops the consumer and the dispatching thread.
     */
    private volatile boolean destroyed = false;

    /**
     * Set when the queue was full and disconnectIfSlow is true; the dispatching thread then
     * removes the consumer from the engine client.
     */
    private volatile boolean slow = false;

    /**
     * Receives the events of this channel's names from the engine client and queues them. It
     * must not remove itself from the engine client: that waits for the delivery in progress,
     * which is this call.
     */
    private final EventConsumer consumer = new EventConsumer()
    {
        @Override
        public void sendEvents(Event[] events)
        {
            for (Event event : events)
            {
                // Stops at the first dropped event, so the rest of the array is dropped too.
                if (!enqueue(event))
                    return;
            }
        }
    };

    private final Thread dispatchThread;

    /**
     * Creates the channel, registers its consumer with the EventService's engine client and
     * starts its dispatching thread.
     *
     * @param eventService      The EventService this channel belongs to.
     * @param channelNames      The normalised channel names.
     * @param channelConfig     The configuration given to addChannel (no setting is read).
     * @param disconnectIfSlow  Whether to disconnect this channel when its queue gets full.
     */
    EventServiceChannel(EventService eventService, SortedSet<String> channelNames,
            Map<String, Object> channelConfig, boolean disconnectIfSlow)
    {
        this.name = eventService.setToString(channelNames);
        this.engineClient = eventService.getEngineClient();
        this.disconnectIfSlow = disconnectIfSlow;

        // Started before the consumer is registered, so the first delivery already has a thread
        // draining the queue.
        dispatchThread = new Thread("EventServiceChannel[" + name + "]")
        {
            @Override
            public void run()
            {
                dispatch();
            }
        };
        // Daemon, so a channel that is never destroyed does not keep the JVM running.
        dispatchThread.setDaemon(true);
        dispatchThread.start();

        engineClient.addConsumer(consumer, channelNames.toArray(new String[channelNames.size()]));
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void addEventListener(EventConsumer listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeEventListener(EventConsumer listener)
    {
        listeners.remove(listener);
    }

    /**
     * Removes the consumer from the engine client and stops the dispatching thread; the thread
     * is given to the ThreadJoinManager to be joined later. Events still queued are dropped.
     *
     * @param threadJoinManager  Joins the dispatching thread later.
     */
    void destroy(ThreadJoinManager threadJoinManager)
    {
        if (LOGGER.debugEnabled()) {
            LOGGER.debug("EventServiceChannel.destroy() - destroying channel \"" + name + "\"");
        }
        // Set first, so a delivery waiting for room in the queue gives up and the removal below
        // does not wait for it.
        destroyed = true;
        // Called on the caller's thread, never the consumer's, which must not remove itself.
        engineClient.removeConsumer(consumer);
        // Wakes the dispatching thread from take().
        dispatchThread.interrupt();
        threadJoinManager.addThread(dispatchThread);
    }

    /**
     * Queues one event.
     *
     * @return false if the event was dropped, because the channel is slow or destroyed
     */
    private boolean enqueue(Event event)
    {
        if (disconnectIfSlow)
        {
            // Once slow, every later event is dropped without touching the queue.
            if (slow)
                return false;
            // Non-blocking, so with disconnectIfSlow a delivery never waits for room.
            if (queue.offer(event))
                return true;
            // Only the flag is set here; the dispatching thread removes the consumer.
            slow = true;
            LOGGER.warn("EventServiceChannel \"" + name + "\" - queue full (" + QUEUE_CAPACITY
                    + " events); disconnecting the channel from the correlator and dropping further events.");
            return false;
        }
        try
        {
            // Waits in 100 ms steps, so destroy() is noticed within about that time even with the
            // queue full.
            while (!destroyed)
            {
                if (queue.offer(event, OFFER_WAIT_MILLIS, TimeUnit.MILLISECONDS))
                    return true;
            }
        }
        catch (InterruptedException ie)
        {
            // Restores the interrupt status for the delivering thread.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * Body of the dispatching thread: hands the queued events, in batches, to every listener
     * until the channel is destroyed.
     */
    private void dispatch()
    {
        List<Event> batch = new ArrayList<Event>();
        boolean consumerRemoved = false;
        try
        {
            while (!destroyed)
            {
                // Removed here because the consumer cannot remove itself; consumerRemoved keeps it
                // to one call.
                if (slow && !consumerRemoved)
                {
                    engineClient.removeConsumer(consumer);
                    consumerRemoved = true;
                }
                // take() blocks for at least one event and drainTo adds whatever else is queued,
                // so a batch holds 1 to 10000 events.
                batch.add(queue.take());
                queue.drainTo(batch);
                Event[] events = batch.toArray(new Event[batch.size()]);
                // The list is reused; listeners get the array copy, which stays unchanged.
                batch.clear();
                for (EventConsumer listener : listeners)
                {
                    // One listener's exception neither stops the others nor ends the thread.
                    try
                    {
                        listener.sendEvents(events);
                    }
                    catch (Exception e)
                    {
                        LOGGER.warn("EventServiceChannel \"" + name + "\" - listener failed to handle events: ", e);
                    }
                }
            }
        }
        catch (InterruptedException ie)
        {
            // Awoken by destroy()
        }
        LOGGER.debug("EventServiceChannel \"" + name + "\" - dispatching thread done.");
    }
}
