package com.raldemex.services.scenario;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * An instance of a scenario definition: its id, owner, state and input and output values.
 */
public interface IScenarioInstance
{
    /**
     * @return the current state of this instance
     */
    public InstanceStateEnum getState();

    /**
     * @return the scenario definition this instance belongs to
     */
    public IScenarioDefinition getScenarioDefinition();

    /**
     * @return the identifier of this instance, unique within its scenario definition
     */
    public Long getId();

    /**
     * @return the user or group owning this instance
     */
    public String getOwner();

    /**
     * Gets the current value of an input or output parameter.
     * 
     * @param name the parameter name
     * @return the value, such as a String, Long, Double or Boolean
     */
    public Object getValue(String name);

    /**
     * Adds a listener that is told when an input or output value changes: the property name of
     * the event is the parameter name and its new value the parameter's new value.
     * 
     * @param listener the listener to add
     */
    public void addListener(PropertyChangeListener listener);

    /**
     * Removes a listener added with {@link #addListener(PropertyChangeListener)}.
     * 
     * @param listener the listener to remove
     */
    public void removeListener(PropertyChangeListener listener);

    /**
     * Edits the inputs of this instance; inputs not given keep their values.
     * 
     * @param inputParameters the new input values keyed by name
     * @throws InvalidInputParameterException if the values are invalid or the edit is refused
     * @throws IllegalCallingThreadException if called from the thread that delivers the events
     */
    public void edit(Map<String, Object> inputParameters) throws InvalidInputParameterException, IllegalCallingThreadException;

    /**
     * Deletes this instance from its scenario definition.
     */
    public void delete();
}
