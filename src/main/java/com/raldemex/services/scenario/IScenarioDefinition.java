package com.raldemex.services.scenario;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An interface to a scenario definition.
 * 
 * This interface provides functions to get information about a scenario definition such
 * as scenario input and output names. <br>
 * <b>Note</b> Your classes must not implement this interface.
 */
public interface IScenarioDefinition
{
    /**
     * Event that is sent when a new instance is added into this scenario definition.
     */
    String PROPERTY_INSTANCE_ADDED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceAdded";

    /**
     * Event that is sent when a new instance has been edited successfully.
     * All the inputs for that instance haven't change all the outputs are unknown
     * and instance reset (if it was FAILED or ENDED before edition).
     */
    String PROPERTY_INSTANCE_EDITED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceEdited";

    /**
     * Event that is sent when instance is considered dead.
     * i.e. when "alive" field becomes false
     */
    String PROPERTY_INSTANCE_DIED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceDied";

    /**
     * Event that is sent when instance is updated via Remove-Update (RU) or Remove-Add (RA)
     */
    String PROPERTY_INSTANCE_UPDATED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceUpdated";

    /**
     * Event that is sent when some instance is removed from the definition.
     */
    String PROPERTY_INSTANCE_REMOVED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceRemoved";

    /**
     * Event that is sent when there is a change in the state of any instance
     * in this scenario definition.
     */
    String PROPERTY_INSTANCE_STATE_CHANGE = "com.raldemex.services.scenario.IScenarioDefinition.InstanceStateChanged";

    /**
     * Event that is sent when there is a change in the discovery status of this scenario definition.
     */
    String PROPERTY_INSTANCE_DISCOVERY_STATUS = "com.raldemex.services.scenario.IScenarioDefinition.InstanceDiscoveryStatus";

    /**
     * @return The status of the discovery interface for instances of this scenario definition.
     */
    public DiscoveryStatusEnum getDiscoveryStatus();
    
    /**
     * Requests the instances of this scenario definition.
     */
    public void requestInstances();

    /**
     * Gets the {@code id} of this scenario definition. This corresponds to the Ruleform from which this scenario definition was extracted.  
     * @return the id of this scenario
     */
    public String getId();
    
    /**
     * Gets the {@code name} of this scenario definition. This might not be unique.
     * 
     * @return the non-unique name
     */
    public String getDisplayName();

    /**
     * Gets the scenario definition description.
     * 
     * @return the scenario definition description. if there is not description available will return an empty string. 
     */
    public String getDescription();

    /**
     * Gets the list of instances for this scenario definition.
     * 
     * @return an alphabetically ordered list of {@link IScenarioInstance} objects for this scenario definition.
     */
    public List<IScenarioInstance> getInstances();

    /**
     * Gets the instance with the given identifier.
     * 
     * @param instanceId the instance identifier
     * @return the requested scenario instance, or {@code null} if no matching instance exists
     */
    public IScenarioInstance getInstance(long instanceId);
    
    /**
     * Returns a list of all instances of this scenario owned by the given user or group.
     * 
     * @param owner the instance owner, which may be null or empty if global instances are desired
     * @return an alphabetically ordered list of {@link IScenarioInstance}
     */
    public List<IScenarioInstance> getInstancesForOwner(String owner);

    /**
     * Get a list of names for the input parameters for this scenario definition.
     * 
     * @return a set of input parameter names
     */
    public Set<String> getInputParameterNames();

    /**
     * Get a list of names for the output parameters of this scenario definition.
     * 
     * @return a set of output parameter names
     */
    public Set<String> getOutputParameterNames();

    /**
     * Get a list of types for the input parameters for this scenario definition.
     * The list is in the same order as the list returned by {@link #getInputParameterNames()}.
     * 
     * @return a list of input parameter types
     */
    public List<ParameterTypeEnum> getInputParameterTypes();

    /**
     * Get a list of types for the output parameters for this scenario definition.
     * The list is in the same order as the list returned by {@link #getOutputParameterNames()}.
     * 
     * @return a list of output parameter types
     */
    public List<ParameterTypeEnum> getOutputParameterTypes();

    /**
     * Returns the extra parameters associated to this scenario type, identified by the extra parameter name.
     * The extra parameter value is the identifier of the ruleform instance and class from which the extra parameter is
     * extracted. 
     * 
     * @return the extra parameters associated to this scenario type, identified by the extra parameter name
     */
    public Map<String, String> getExtraParams();

    /**
     * Returns the input parameter constraints as textual predicates.
     * 
     * @return list of input parameter constraints
     */
    public List<String> getInputParameterConstraints();

    /**
     * Returns the list of default values for inputs.
     * 
     * @return list of default values for inputs
     */
    public List<Object> getInputParameterDefaults();

    /**
     * Returns {@code true} if the given parameter is an input parameter.
     * 
     * @param name the parameter name
     * @return whether the parameter is an input
     */
    public boolean isInputParameter(String name);
    
    /**
     * Returns {@code true} if the given parameter is an output parameter.
     * 
     * @param name the parameter name
     * @return whether the parameter is an output
     */
    public boolean isOutputParameter(String name);

    /**
     * Returns {@code true} if this scenario definition is read-only.
     * If a user is attempting to edit a read-only scenario instance
     * it should only be viewable and not editable.
     * 
     * @return {@code true} if this scenario definition is read-only
     * 
     * @see #createInstance(String, Map)
     * @see IScenarioInstance#delete()
     */
    public boolean isReadOnly();

    /**
     * Create a scenario instance with the given ID, without specifying input parameters.
     * 
     * @param id the ID, which must be unique within scenarios of this definition
     * @return the new instance
     * @throws InvalidInputParameterException thrown if the provided inputs are invalid
     * @throws IllegalCallingThreadException if called from the wrong thread
     */
    public IScenarioInstance createInstance(String id) throws InvalidInputParameterException, IllegalCallingThreadException;

    /**
     * Create a scenario instance with the given ID and input parameters.
     * 
     * @param id the ID, which must be unique within scenarios of this definition
     * @param inputParameters the input parameters keyed by name (not ID)
     * @return the new instance
     * @throws InvalidInputParameterException thrown if the provided inputs are invalid
     * @throws IllegalCallingThreadException if called from the wrong thread
     */
    public IScenarioInstance createInstance(String id, Map<String, Object> inputParameters) throws InvalidInputParameterException, IllegalCallingThreadException;

    /**
     * Create a scenario instance with the given ID and input parameters.
     * The provided {@link PropertyChangeListener} receives all notifications
     * from returned {@link IScenarioInstance} object as soon as it is created
     * Prevents from race condition when change it subscribed at later point.
     * 
     * @param id the ID, which must be unique within scenarios of this definition
     * @param inputParameters the input parameters keyed by name (not ID)
     * @param listener the {@link PropertyChangeListener} will call on {@link IScenarioInstance} change
     * @return the new instance
     * @throws InvalidInputParameterException thrown if the provided inputs are invalid
     * @throws IllegalCallingThreadException if called from the wrong thread
     * @see #createInstance(String, Map, String, PropertyChangeListener)
     */
    public IScenarioInstance createInstance(String id, Map<String, Object> inputParameters, PropertyChangeListener listener) throws InvalidInputParameterException, IllegalCallingThreadException;

    /**
     * Create a scenario instance with the given ID, input parameters and owner.
     * The provided {@link PropertyChangeListener} receives all notifications
     * from returned {@link IScenarioInstance} object as soon as it is publicly available
     * Prevents from race condition when change it subscribed at later point.
     * 
     * @param id the ID, which must be unique within scenarios of this definition
     * @param inputParameters the input parameters keyed by name (not ID)
     * @param owner the user or group ownership the instance
     * @param listener the {@link PropertyChangeListener} will call on {@link IScenarioInstance} change
     * @return the new instance
     * @throws InvalidInputParameterException thrown if the provided inputs are invalid
     * @throws IllegalCallingThreadException if called from the wrong thread
     */
    public IScenarioInstance createInstance(String id, Map<String, Object> inputParameters, String owner, PropertyChangeListener listener) throws InvalidInputParameterException, IllegalCallingThreadException;
	
    /**
     * Adds a listener to this scenario definition. <br>
     * If a listener is added more than once it will be fired only once.
     * 
     * @param listener listener object to the scenario definition.
     */
    public void addListener(PropertyChangeListener listener);

    /**
     * Registers a listener to be notified of the given scenario definition
     * property change.
     * <p>
     * Listeners should be registered before any scenario instance objects are
     * retrieved to ensure that all property changes are received.
     * 
     * @param propertyName
     *            the scenario definition property
     * @param listener
     *            the listener to notify
     */
    public void addListener(String propertyName, PropertyChangeListener listener);

    /**
     * Removes the given listener from this scenario definition. <br>
     * If the listener is a listener of this object, it will stop receiving
     * notifications from it.
     * 
     * @param listener listener to be removed
     */
    public void removeListener(PropertyChangeListener listener);

    /**
     * Removes the listener that was registered to be notified of the given
     * scenario definition property change.
     * 
     * @param propertyName
     *            the scenario definition property
     * @param listener
     *            the listener to remove
     */
    public void removeListener(String propertyName, PropertyChangeListener listener);
}
