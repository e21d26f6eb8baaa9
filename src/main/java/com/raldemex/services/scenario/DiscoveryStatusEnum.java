package com.raldemex.services.scenario;

/**
 * The status of the discovery of a scenario definition's instances.
 */
public enum DiscoveryStatusEnum
{
    /** Discovery has not been started. */
    NOT_STARTED,
    /** The instances are being discovered. */
    IN_PROGRESS,
    /** All instances have been discovered. */
    COMPLETE
}
