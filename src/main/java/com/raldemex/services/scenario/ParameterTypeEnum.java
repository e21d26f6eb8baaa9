package com.raldemex.services.scenario;

/**
 * The type of a scenario input or output parameter.
 */
public enum ParameterTypeEnum
{
    /** A text value. */
    STRING,
    /** An integer value. */
    LONG,
    /** A floating point value. */
    DOUBLE,
    /** A true or false value. */
    BOOLEAN
}
