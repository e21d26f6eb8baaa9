package com.raldemex.net;

/**
 * This interface defines various constants  that are relevant 
 * to connection-related operations.
 */

public interface ConnectionConstants {
	
	/**
	 * Default machine name for connections
	 */
    public static final String DEFAULT_HOST = "localhost";

	/**
	 * Default port number for component engine to listen on for connections
	 */
    public static final int DEFAULT_ENGINE_PORT = new Integer(15903);
    
	/**
	 * Default port number for component adapter to listen on for connections
	 */
    public static final int DEFAULT_ADAPTER_PORT = new Integer(16903);
    
	/**
	 * Default port number for component sentinel to listen on for connections
	 */
    public static final int DEFAULT_SENTINEL_PORT = new Integer(17903);

	/**
	 * Default port number for connections, the engine port
	 */
    public static final int DEFAULT_PORT = DEFAULT_ENGINE_PORT;
    
	/**
	 * Default name for this client process, i.e. Java Client
	 */
    public static final String DEFAULT_PROCESS_NAME = "Java Client";
    
}
