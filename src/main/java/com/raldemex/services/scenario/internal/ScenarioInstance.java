package com.raldemex.services.scenario.internal;

import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.IllegalCallingThreadException;
import com.raldemex.services.scenario.InstanceStateEnum;
import com.raldemex.services.scenario.InvalidInputParameterException;
import com.raldemex.services.scenario.ParameterTypeEnum;
import com.raldemex.util.CompoundRuntimeException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An instance of a scenario definition as the correlator last reported it. Its listeners are told
 * of each input or output value that changes.
 */
class ScenarioInstance implements IScenarioInstance
{
    private final ScenarioDefinition definition;
    private final Long id;
    private final String owner;
    /**
     * Volatile because the delivery thread sets it while other threads read it.
     */
    private volatile InstanceStateEnum state;
    /** The input and output values by name, guarded by this. */
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    ScenarioInstance(ScenarioDefinition definition, Long id, String owner)
    {
        this.definition = definition;
        this.id = id;
        this.owner = owner;
    }

    /** Returns whether the state changed; an unknown state is ignored. */
    boolean setState(InstanceStateEnum newState)
    {
        // Returns false for the same state, so no state change is fired twice.
        if (newState == null || newState == state)
            return false;
        state = newState;
        return true;
    }

    /** Sets the parameters from their texts, telling the listeners of each change. */
    void setValues(Map<String, ParameterTypeEnum> parameters, List<?> texts)
    {
        int i = 0;
        for (Map.Entry<String, ParameterTypeEnum> p : parameters.entrySet()) {
            // Texts are matched to the parameters by position, in the definition's order.
            Object value = ScenarioDefinition.decode(p.getValue(), (String) texts.get(i++));
            Object old;
            synchronized (this) {
                old = values.put(p.getKey(), value);
            }
            // Only real changes are fired; a first report fires from null unless the value is also
            // null.
            if (!Objects.equals(old, value))
                listeners.firePropertyChange(p.getKey(), old, value);
        }
    }

    public InstanceStateEnum getState()
    {
        return state;
    }

    public IScenarioDefinition getScenarioDefinition()
    {
        return definition;
    }

    public Long getId()
    {
        return id;
    }

    public String getOwner()
    {
        return owner;
    }

    public synchronized Object getValue(String name)
    {
        return values.get(name);
    }

    public void addListener(PropertyChangeListener listener)
    {
        listeners.addPropertyChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener)
    {
        listeners.removePropertyChangeListener(listener);
    }

    public void edit(Map<String, Object> inputParameters) throws InvalidInputParameterException, IllegalCallingThreadException
    {
        // The current inputs are the base, so unchanged ones are sent again and the given ones
        // override them. An input whose last value is unknown (null) must be given, or
        // encodeInputs refuses it.
        Map<String, Object> inputs = new HashMap<String, Object>();
        synchronized (this) {
            for (String name : definition.getInputParameterNames())
                inputs.put(name, values.get(name));
        }
        inputs.putAll(inputParameters);
        definition.request("ScenarioEdit", definition.getId(), id, definition.encodeInputs(inputs));
    }

    /**
     * Asks the correlator to delete the instance and waits until it has; a refusal throws
     * CompoundRuntimeException.
     */
    public void delete()
    {
        try {
            // The instance leaves its definition only when the correlator's removed notification
            // arrives.
            definition.request("ScenarioDelete", definition.getId(), id);
        } catch (InvalidInputParameterException e) {
            throw new CompoundRuntimeException(e.getMessage(), e);
        }
    }

    public String toString()
    {
        // Example: 7, or 7 (ops) when there is an owner.
        return id + (owner.isEmpty() ? "" : " (" + owner + ")");
    }
}
