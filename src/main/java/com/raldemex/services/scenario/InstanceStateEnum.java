package com.raldemex.services.scenario;

/**
 * The state of a scenario instance.
 */
public enum InstanceStateEnum
{
    /** The instance is running. */
    RUNNING_STATE("Running"),
    /** The instance has ended. */
    ENDED_STATE("Ended"),
    /** The instance has failed. */
    FAILED_STATE("Failed");

    private final String displayName;

    private InstanceStateEnum(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * @return the name of the state for display, such as "Running"
     */
    @Override
    public String toString()
    {
        // Gives the display name, e.g. "Running"; name() still gives "RUNNING_STATE".
        return displayName;
    }
}
