package com.raldemex.engine;

/**
 * Information about a named event type in the engine.
 */
public interface NamedEventTypeInfo extends NameInfo {
}
