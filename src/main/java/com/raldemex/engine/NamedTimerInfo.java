package com.raldemex.engine;

/**
 * Information about a named timer in the engine.
 */
public interface NamedTimerInfo extends NameInfo {
}
