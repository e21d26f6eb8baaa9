/*
 * Defines the two connect modes, each printing as its lowercase name, and parses that name back
 * into a mode.
 */
package com.raldemex.engine;

public enum ConnectMode {
    LEGACY("legacy"),
    PARALLEL("parallel");
    
    private String name;
    ConnectMode(String n) {
        this.name = n;
    }
    @Override
    public String toString() {
        return name;
    }
    /**
     * Matching ignores case, so "PARALLEL" gives PARALLEL; null or any other text throws
     * IllegalArgumentException.
     */
    public static ConnectMode fromString(String s) {
        if ("parallel".equalsIgnoreCase(s)) {
            return PARALLEL;
        } else if ("legacy".equalsIgnoreCase(s)) {
            return LEGACY;
        } else {
            throw new IllegalArgumentException(s + " is not a valid connect mode (only accept legacy or parallel)");
        }
    }
}
