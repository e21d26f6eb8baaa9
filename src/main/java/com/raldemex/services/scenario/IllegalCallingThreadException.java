package com.raldemex.services.scenario;

/**
 * Thrown when a scenario method is called from a thread it must not be called from.
 */
public class IllegalCallingThreadException extends RuntimeException
{
    /**
     * Unchecked, so callers need not catch it; edit() declares it anyway.
     */
    public IllegalCallingThreadException(String message)
    {
        super(message);
    }
}
