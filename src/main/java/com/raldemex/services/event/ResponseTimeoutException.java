package com.raldemex.services.event;

/**
 * Thrown when no response to a request arrives within the timeout period.
 */
public class ResponseTimeoutException extends Exception
{
    /**
     * Checked, so callers waiting for a response must handle it.
     */
    public ResponseTimeoutException(String message)
    {
        super(message);
    }
}
