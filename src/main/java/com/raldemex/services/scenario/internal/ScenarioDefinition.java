/*
 * Holds one scenario definition built from the correlator's ScenarioDefinition event and mirrors
 * its instances. Parameter names, types and defaults keep the event's order, and encodeInputs
 * turns caller values into texts in that order for the create and edit requests. ScenarioService
 * hands each ScenarioInstance event to update, which creates or removes ScenarioInstance objects
 * and fires events to the listeners registered per property. The instance map, the pending
 * creation listeners and the listener map are guarded by this, and listeners are called outside
 * that lock.
 */
package com.raldemex.services.scenario.internal;

import com.raldemex.services.scenario.DiscoveryStatusEnum;
import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.IllegalCallingThreadException;
import com.raldemex.services.scenario.InstanceStateEnum;
import com.raldemex.services.scenario.InvalidInputParameterException;
import com.raldemex.services.scenario.ParameterTypeEnum;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * A scenario definition served by the correlator, with its instances as the correlator reports
 * them (see ScenarioService for the events).
 */
class ScenarioDefinition implements IScenarioDefinition
{
    private final ScenarioService service;
    private final String id;
    private final String displayName;
    private final String description;
    private final boolean readOnly;
    /**
     * Insertion order follows the event's lists, so the n-th input lines up with the n-th default
     * and with the n-th text in instance events and in encodeInputs.
     */
    private final Map<String, ParameterTypeEnum> inputs = new LinkedHashMap<String, ParameterTypeEnum>();
    private final List<String> constraints = new ArrayList<String>();
    private final List<Object> defaults = new ArrayList<Object>();
    private final Map<String, ParameterTypeEnum> outputs = new LinkedHashMap<String, ParameterTypeEnum>();
    /** The instances by id, and listeners waiting for instances being created; guarded by this. */
    private final Map<Long, ScenarioInstance> instances = new TreeMap<Long, ScenarioInstance>();
    /**
     * Maps an instance id to the listener that createInstance is waiting to attach; update takes
     * it out on the first event about that id.
     */
    private final Map<Long, PropertyChangeListener> creating = new HashMap<Long, PropertyChangeListener>();
    /** Each listener with the properties it listens to; null stands for every property. */
    private final Map<PropertyChangeListener, Set<String>> listeners = new LinkedHashMap<PropertyChangeListener, Set<String>>();
    /**
     * Volatile because requestInstances writes it on the caller's thread while other threads read
     * it.
     */
    private volatile DiscoveryStatusEnum discoveryStatus = DiscoveryStatusEnum.NOT_STARTED;

    /**
     * From the fields of a ScenarioDefinition event.
     */
    ScenarioDefinition(ScenarioService service, List<Object> f)
    {
        this.service = service;
        // Index 0 is the event name; a field of the wrong type throws ClassCastException, which
        // sendEvents logs before skipping the event.
        id = (String) f.get(1);
        displayName = (String) f.get(2);
        description = (String) f.get(3);
        readOnly = (Boolean) f.get(4);
        List<?> inputNames = (List<?>) f.get(5), inputTypes = (List<?>) f.get(6), outputNames = (List<?>) f.get(9), outputTypes = (List<?>) f.get(10);
        for (int i = 0; i < inputNames.size(); i++) {
            // Type names are upper-cased to match the enum, so long gives LONG; an unknown name
            // throws IllegalArgumentException.
            ParameterTypeEnum type = ParameterTypeEnum.valueOf(((String) inputTypes.get(i)).toUpperCase());
            inputs.put((String) inputNames.get(i), type);
            // Each default is decoded with its input's type, so the defaults list needs an entry
            // for every input name.
            defaults.add(decode(type, (String) ((List<?>) f.get(8)).get(i)));
        }
        for (Object c : (List<?>) f.get(7))
            constraints.add((String) c);
        for (int i = 0; i < outputNames.size(); i++)
            outputs.put((String) outputNames.get(i), ParameterTypeEnum.valueOf(((String) outputTypes.get(i)).toUpperCase()));
    }

    /**
     * The value of a parameter from its text; an empty text is an unknown value (null) unless the
     * type is STRING.
     */
    static Object decode(ParameterTypeEnum type, String text)
    {
        // Example: decode(LONG, "") gives null, while decode(STRING, "") gives the empty string.
        if (text.isEmpty() && type != ParameterTypeEnum.STRING)
            return null;
        switch (type) {
        case LONG:
            return Long.valueOf(text);
        case DOUBLE:
            return Double.valueOf(text);
        case BOOLEAN:
            // Checked by hand because Boolean.valueOf turns any other text, such as yes, into
            // false.
            if (!text.equals("true") && !text.equals("false"))
                throw new IllegalArgumentException("Not a boolean: " + text);
            return Boolean.valueOf(text);
        default:
            return text;
        }
    }

    /**
     * Checks every input against its type, taking defaults for the ones not given, and returns
     * their texts in order. A value may be given as its type or as text.
     */
    List<Object> encodeInputs(Map<String, Object> values) throws InvalidInputParameterException
    {
        // Unknown names are rejected before any value is looked at.
        for (String name : values.keySet())
            if (!inputs.containsKey(name))
                throw new InvalidInputParameterException("No input named " + name + " in " + id);
        List<Object> texts = new ArrayList<Object>();
        int i = 0;
        for (Map.Entry<String, ParameterTypeEnum> input : inputs.entrySet()) {
            // Uses containsKey rather than a null check, so an explicit null overrides the default
            // and then fails as having no value.
            Object value = values.containsKey(input.getKey()) ? values.get(input.getKey()) : defaults.get(i);
            // Advances for every input, so the defaults index stays aligned with the current
            // entry.
            i++;
            if (value == null)
                throw new InvalidInputParameterException("No value for input " + input.getKey());
            try {
                Object typed = value instanceof String ? decode(input.getValue(), (String) value) : value;
                // Matches the class's simple name to the enum name, ignoring case: a Long fits
                // LONG, but an Integer 5 given for a LONG input fails. A NumberFormatException
                // from decode is also an IllegalArgumentException and lands in the same catch.
                if (typed == null || !typed.getClass().getSimpleName().equalsIgnoreCase(input.getValue().name()))
                    throw new IllegalArgumentException();
                // The text is the value's toString, so a Double 2 is sent as 2.0.
                texts.add(String.valueOf(typed));
            } catch (IllegalArgumentException e) {
                throw new InvalidInputParameterException("Input " + input.getKey() + " must be a " + input.getValue().name().toLowerCase() + ": " + value);
            }
        }
        return texts;
    }

    /**
     * Applies a ScenarioInstance event and fires its changes.
     */
    void update(List<Object> f)
    {
        // Fields after the name are the change, scenario id, instance id, owner, state, inputs and
        // outputs.
        String change = (String) f.get(1);
        Long instanceId = (Long) f.get(3);
        ScenarioInstance instance;
        PropertyChangeListener creator;
        synchronized (this) {
            instance = instances.get(instanceId);
            // A removal or death of an unknown instance is ignored, while any other change, even
            // updated, creates the instance; a died instance stays in the map.
            if (instance == null && (change.equals("removed") || change.equals("died")))
                return;
            if (instance == null) {
                instance = new ScenarioInstance(this, instanceId, (String) f.get(4));
                instances.put(instanceId, instance);
            } else if (change.equals("removed")) {
                instances.remove(instanceId);
            }
            // Taken under the same lock as the map, so only one event attaches the creator.
            creator = creating.remove(instanceId);
        }
        // Attached before the values are set, so the creator hears each initial value as a change
        // from null.
        if (creator != null)
            instance.addListener(creator);
        InstanceStateEnum state = null;
        // States are matched by their text; an unknown one stays null, which setState ignores.
        for (InstanceStateEnum s : InstanceStateEnum.values())
            if (s.toString().equals(f.get(5)))
                state = s;
        boolean stateChanged = instance.setState(state);
        instance.setValues(inputs, (List<?>) f.get(6));
        instance.setValues(outputs, (List<?>) f.get(7));
        // The listed and state changes fire no event of their own here.
        switch (change) {
        case "added":
            fire(PROPERTY_INSTANCE_ADDED, instance);
            break;
        case "edited":
            fire(PROPERTY_INSTANCE_EDITED, instance);
            break;
        case "updated":
            fire(PROPERTY_INSTANCE_UPDATED, instance);
            break;
        case "removed":
            fire(PROPERTY_INSTANCE_REMOVED, instance);
            break;
        case "died":
            fire(PROPERTY_INSTANCE_DIED, instance);
            break;
        default:
            break;
        }
        // An instance's first state is not reported as a change, so added and listed skip this; an
        // updated event that brings a new state fires both the updated and the state-change
        // events.
        if (stateChanged && !change.equals("added") && !change.equals("listed"))
            fire(PROPERTY_INSTANCE_STATE_CHANGE, instance);
    }

    /** Tells each listener of the property once, with the instance (or status) as new value. */
    void fire(String property, Object newValue)
    {
        // Targets are collected under the lock and called after it, so a listener may add or
        // remove listeners, or block, without holding this.
        List<PropertyChangeListener> targets = new ArrayList<PropertyChangeListener>();
        synchronized (this) {
            // A null entry, stored by addListener without a property, matches every property.
            for (Map.Entry<PropertyChangeListener, Set<String>> e : listeners.entrySet())
                if (e.getValue().contains(null) || e.getValue().contains(property))
                    targets.add(e.getKey());
        }
        PropertyChangeEvent event = new PropertyChangeEvent(this, property, null, newValue);
        for (PropertyChangeListener l : targets)
            l.propertyChange(event);
    }

    /** The service's request, failing with InvalidInputParameterException when refused. */
    List<Object> request(String name, Object... fields) throws InvalidInputParameterException
    {
        List<Object> response = service.request(name, fields);
        // Response fields after the name are the request id, the success flag and the message.
        if (!(Boolean) response.get(2))
            throw new InvalidInputParameterException((String) response.get(3));
        return response;
    }

    public DiscoveryStatusEnum getDiscoveryStatus()
    {
        return discoveryStatus;
    }

    /**
     * Asks the correlator to list this definition's instances and waits until it has.
     */
    public void requestInstances()
    {
        discoveryStatus = DiscoveryStatusEnum.IN_PROGRESS;
        // IN_PROGRESS is announced before the call blocks on the correlator's response.
        fire(PROPERTY_INSTANCE_DISCOVERY_STATUS, discoveryStatus);
        try {
            service.request("ScenarioRequestInstances", id);
            discoveryStatus = DiscoveryStatusEnum.COMPLETE;
        } finally {
            // A failed request leaves the status at NOT_STARTED, so a later call can try again;
            // the exception still propagates.
            if (discoveryStatus != DiscoveryStatusEnum.COMPLETE)
                discoveryStatus = DiscoveryStatusEnum.NOT_STARTED;
            fire(PROPERTY_INSTANCE_DISCOVERY_STATUS, discoveryStatus);
        }
    }

    public String getId()
    {
        return id;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getDescription()
    {
        return description;
    }

    /** In order of id. */
    public synchronized List<IScenarioInstance> getInstances()
    {
        // Returns a copy, so callers can iterate without holding the lock; the TreeMap yields
        // ascending ids.
        return new ArrayList<IScenarioInstance>(instances.values());
    }

    public synchronized IScenarioInstance getInstance(long instanceId)
    {
        return instances.get(instanceId);
    }

    /** A null or empty owner gives the instances that have no owner. */
    public synchronized List<IScenarioInstance> getInstancesForOwner(String owner)
    {
        List<IScenarioInstance> result = new ArrayList<IScenarioInstance>();
        // Owners from the events are strings, so a null owner is compared as the empty owner.
        for (ScenarioInstance i : instances.values())
            if (i.getOwner().equals(owner == null ? "" : owner))
                result.add(i);
        return result;
    }

    public Set<String> getInputParameterNames()
    {
        return Collections.unmodifiableSet(inputs.keySet());
    }

    public Set<String> getOutputParameterNames()
    {
        return Collections.unmodifiableSet(outputs.keySet());
    }

    public List<ParameterTypeEnum> getInputParameterTypes()
    {
        return new ArrayList<ParameterTypeEnum>(inputs.values());
    }

    public List<ParameterTypeEnum> getOutputParameterTypes()
    {
        return new ArrayList<ParameterTypeEnum>(outputs.values());
    }

    /** These definitions carry no extra parameters. */
    public Map<String, String> getExtraParams()
    {
        return Collections.emptyMap();
    }

    public List<String> getInputParameterConstraints()
    {
        return Collections.unmodifiableList(constraints);
    }

    public List<Object> getInputParameterDefaults()
    {
        return Collections.unmodifiableList(defaults);
    }

    public boolean isInputParameter(String name)
    {
        return inputs.containsKey(name);
    }

    public boolean isOutputParameter(String name)
    {
        return outputs.containsKey(name);
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public IScenarioInstance createInstance(String id) throws InvalidInputParameterException, IllegalCallingThreadException
    {
        return createInstance(id, new HashMap<String, Object>());
    }

    public IScenarioInstance createInstance(String id, Map<String, Object> inputParameters) throws InvalidInputParameterException, IllegalCallingThreadException
    {
        return createInstance(id, inputParameters, "", null);
    }

    public IScenarioInstance createInstance(String id, Map<String, Object> inputParameters, PropertyChangeListener listener)
        throws InvalidInputParameterException, IllegalCallingThreadException
    {
        return createInstance(id, inputParameters, "", listener);
    }

    /**
     * The id is the new instance's number as text; the listener is added to the instance as soon
     * as it exists.
     */
    public IScenarioInstance createInstance(String id, Map<String, Object> inputParameters, String owner, PropertyChangeListener listener)
        throws InvalidInputParameterException, IllegalCallingThreadException
    {
        Long instanceId;
        try {
            // For example, "42" gives 42, while "abc" fails before any input is checked.
            instanceId = Long.valueOf(id);
        } catch (NumberFormatException e) {
            throw new InvalidInputParameterException("An instance id must be a number: " + id);
        }
        List<Object> texts = encodeInputs(inputParameters);
        synchronized (this) {
            // Only instances that have already been reported count as duplicates.
            if (instances.containsKey(instanceId))
                throw new InvalidInputParameterException("Instance " + id + " of " + this.id + " exists already");
            // Registered before sending because update may apply the added event before the
            // response returns, and update attaches the listener from here.
            if (listener != null)
                creating.put(instanceId, listener);
        }
        try {
            request("ScenarioCreate", this.id, instanceId, owner == null ? "" : owner, texts);
        } finally {
            synchronized (this) {
                // Always removed, so a refused or failed request leaves no listener pending; if
                // update has taken it already, this does nothing.
                creating.remove(instanceId);
            }
        }
        // Returns null when no event for the new instance has been applied by the time the
        // response arrives.
        return getInstance(instanceId);
    }

    public synchronized void addListener(PropertyChangeListener listener)
    {
        addListener(null, listener);
    }

    public synchronized void addListener(String propertyName, PropertyChangeListener listener)
    {
        // Adding the same listener again adds properties to its set; a null property stands for
        // all properties.
        listeners.computeIfAbsent(listener, new Function<PropertyChangeListener, Set<String>>() {
            public Set<String> apply(PropertyChangeListener l)
            {
                return new HashSet<String>();
            }
        }).add(propertyName);
    }

    /** Removes the listener from every property it listens to. */
    public synchronized void removeListener(PropertyChangeListener listener)
    {
        listeners.remove(listener);
    }

    public synchronized void removeListener(String propertyName, PropertyChangeListener listener)
    {
        Set<String> properties = listeners.get(listener);
        // The listener is dropped once its last property goes; a listener added for every property
        // is removed here only with a null name.
        if (properties != null && properties.remove(propertyName) && properties.isEmpty())
            listeners.remove(listener);
    }

    public String toString()
    {
        // Swing lists, such as MainFrame's, show this text through their default renderer.
        return displayName;
    }
}
