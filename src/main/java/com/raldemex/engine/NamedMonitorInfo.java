package com.raldemex.engine;

/**
 * Information about a named monitor in the engine.
 */
public interface NamedMonitorInfo extends NameInfo {
}
