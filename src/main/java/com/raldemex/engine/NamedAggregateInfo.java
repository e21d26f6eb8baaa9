package com.raldemex.engine;

/**
 * Information about a named aggregate in the engine.
 */
public interface NamedAggregateInfo extends NameInfo {
}
