package com.raldemex.engine;

/**
 * Information about a named Java application in the engine.
 */
public interface NamedJavaApplicationInfo extends NameInfo {
}
