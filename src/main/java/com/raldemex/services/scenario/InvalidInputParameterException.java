package com.raldemex.services.scenario;

/**
 * Thrown when the input parameters given for a scenario instance are invalid.
 */
public class InvalidInputParameterException extends Exception
{
    /**
     * Its message is shown to the user by CreateEditDialog.
     */
    public InvalidInputParameterException(String message)
    {
        super(message);
    }
}
