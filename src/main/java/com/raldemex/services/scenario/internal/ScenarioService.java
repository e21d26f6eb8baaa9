package com.raldemex.services.scenario.internal;

import com.raldemex.EngineException;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.services.event.internal.RequestResponseHandler;
import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IllegalCallingThreadException;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The scenario definitions that a correlator serves, and their instances, kept up to date over
 * an event service. Requests go to the correlator as events on REQUEST_CHANNEL, each with a
 * request id that the correlator's ScenarioResponse(requestId, success, "message", instanceId)
 * carries back. On NOTIFICATION_CHANNEL the correlator describes its definitions with
 * ScenarioDefinition("id", "name", "description", readOnly, [inputs], [input types],
 * [constraints], [defaults], [outputs], [output types]) and reports each instance change with
 * ScenarioInstance("change", "scenarioId", id, "owner", "state", [inputs], [outputs]), where the
 * change is listed, added, edited, updated, state, removed or died. Values travel as strings.
 */
public class ScenarioService implements EventConsumer
{
    public static final String REQUEST_CHANNEL = "com.raldemex.scenario.requests";
    public static final String NOTIFICATION_CHANNEL = "com.raldemex.scenario.notifications";

    private static final Logger LOGGER = Logger.getLogger(ScenarioService.class);

    private final IEventService eventService;
    private final IEventServiceChannel channel;
    private final RequestResponseHandler responses;
    /** The definitions by id, guarded by this. */
    private final Map<String, ScenarioDefinition> definitions = new TreeMap<String, ScenarioDefinition>();
    /** The thread that delivers the notifications; it must not wait for a response. */
    private volatile Thread deliveryThread;

    /**
     * @param timeoutMillis how long a request waits for the correlator's response
     */
    public ScenarioService(IEventService eventService, long timeoutMillis)
    {
        this.eventService = eventService;
        this.responses = new RequestResponseHandler(timeoutMillis);
        // Responses come on the notification channel too, so sendEvents handles both in arrival
        // order.
        channel = eventService.addChannel(NOTIFICATION_CHANNEL, null);
        channel.addEventListener(this);
    }

    /**
     * Asks the correlator for its scenario definitions, waits for them and returns them by id.
     */
    public List<IScenarioDefinition> discover()
    {
        // The definitions are sent as notifications ahead of the response, so the list returned is
        // the one complete when the response arrives.
        request("ScenarioDiscover");
        return getScenarioDefinitions();
    }

    /** The definitions known so far, by id. */
    public synchronized List<IScenarioDefinition> getScenarioDefinitions()
    {
        return new ArrayList<IScenarioDefinition>(definitions.values());
    }

    public void destroy()
    {
        channel.removeEventListener(this);
        eventService.removeChannel(NOTIFICATION_CHANNEL);
        responses.destroy();
    }

    /**
     * Sends a request and waits for the correlator's response, whose fields it returns. Failing
     * to send or to get a response throws CompoundRuntimeException.
     */
    List<Object> request(String name, Object... fields)
    {
        // The response is delivered by this very thread, so waiting here would never end. Until
        // the first batch arrives, deliveryThread is null.
        if (Thread.currentThread() == deliveryThread)
            throw new IllegalCallingThreadException("A scenario request cannot wait on the thread that delivers the responses");
        Long requestId = responses.registerRequest(0L);
        List<Object> all = new ArrayList<Object>(Arrays.asList(fields));
        // The request id is always the first field, e.g. ScenarioDelete(<requestId>,"s1",7).
        all.add(0, requestId);
        Event event = new Event(EventSyntax.format(name, all.toArray()));
        event.setChannel(REQUEST_CHANNEL);
        try {
            eventService.sendEvent(event);
            IResponseWrapper response = responses.getResponse(requestId);
            if (response == null)
                throw new CompoundRuntimeException("The scenario service has been destroyed");
            response.releaseLock();
            return EventSyntax.parse(response.getEvent().getText());
        } catch (EngineException | ResponseTimeoutException e) {
            // Cancelled so a late response is not kept for a request nobody waits on.
            responses.cancelRequest(requestId);
            throw new CompoundRuntimeException(name + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Takes the correlator's notifications and responses, in order, on the channel's thread.
     */
    public void sendEvents(Event[] events)
    {
        // Recorded on every batch, so the check in request follows the thread actually delivering.
        deliveryThread = Thread.currentThread();
        for (Event event : events) {
            try {
                List<Object> f = EventSyntax.parse(event.getText());
                if (f.get(0).equals("ScenarioDefinition")) {
                    synchronized (this) {
                        // A definition already known keeps its object, with its instances and
                        // listeners; a repeat is ignored.
                        definitions.putIfAbsent((String) f.get(1), new ScenarioDefinition(this, f));
                    }
                } else if (f.get(0).equals("ScenarioInstance")) {
                    ScenarioDefinition definition;
                    synchronized (this) {
                        definition = definitions.get(f.get(2));
                    }
                    // Instance events for an unknown definition are dropped.
                    if (definition != null)
                        definition.update(f);
                } else if (f.get(0).equals("ScenarioResponse")) {
                    responses.putResponse((Long) f.get(1), event, false);
                }
            } catch (RuntimeException e) {
                LOGGER.warn("ScenarioService.sendEvents() - Ignoring " + event + ": " + e);
            }
        }
    }
}
