package com.raldemex.engine;

import com.raldemex.EngineException;
import com.raldemex.correlator.corba.CorrelatorManagement_TCP;
import com.raldemex.net.ConnectionConstants;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

/**
 * This factory class creates instances of EngineManagement objects so that you
 * can connect clients to running correlator instances.
 */
public class EngineManagementFactory implements ConnectionConstants {
	protected static final Logger s_logger = Logger
			.getLogger(EngineManagementFactory.class);

	/**
	 * Static factory only, never instantiated.
	 */
	private EngineManagementFactory() {
	}

	/**
	 * Connects EngineManagement to a running correlator instance using a default process name.
	 * 
	 * @param host
	 *            The name of the host machine running the correlator you wish to connect to
	 * @param port
	 *            The port on which the running correlator is listening for connections
	 * @return A reference to an object which can be used to inject management CDPs, send and receive
	 *         events
	 * @exception EngineException
	 *                If there is a problem connecting to the correlator
	 */
	public static EngineManagement connectToEngine(String host, int port) throws EngineException {
		// Uses a fixed process name, so clients connecting through this overload all share it.
		return connectToEngineViaTCP(host, port, "Default Process Name");
	}

	/**
	 * Connects EngineManagement to a running correlator instance.
	 * 
	 * @param host
	 *            The name of the host machine running the correlator you wish to connect to
	 * @param port
	 *            The port on which the running correlator is listening for connections
	 * @param processName
	 *            A unique client application identifier
	 * @return A reference to an object which can be used to inject management CDPs, send and receive
	 *         events
	 * @exception EngineException
	 *                If there is a problem connecting to the correlator
	 */
	public static EngineManagement connectToEngine(String host, int port,
			String processName) throws EngineException {
		return connectToEngineViaTCP(host, port, processName);
	}

	/**
	 * Connects a receive-only EngineManagement instance to a running correlator instance.
	 * @param host
	 *            The name of the host machine running the correlator you wish to connect to
	 * @param port
	 *            The port on which the running correlator is listening for connections
	 * @param processName
	 *            A unique client application identifier
	 * @return A reference to an object which can be used to receive events
	 * @exception EngineException
	 *                If there is a problem connecting to the correlator
	 */
	public static EngineManagement connectToEngineReceiveOnly(String host,
			int port, String processName) throws EngineException {
		// receiveOnly is true and monitorOnly is false.
		return connectToEngineViaTCP(host, port, processName, null, true, false);
	}

	/**
	 * Connects a monitor-only EngineManagement instance to a running correlator instance.
	 * @param host
	 *            The name of the host machine running the correlator you wish to connect to
	 * @param port
	 *            The port on which the running correlator is listening for connections
	 * @param processName
	 *            A unique client application identifier
	 * @return A reference to an object which can be used to monitor the correlator
	 * @exception EngineException
	 *                If there is a problem connecting to the correlator
	 */
	public static EngineManagement connectToEngineMonitorOnly(String host,
			int port, String processName) throws EngineException {
		// monitorOnly is true and receiveOnly is false.
		return connectToEngineViaTCP(host, port, processName, null, false, true);
	}

	/**
	 * Connects EngineManagement to a running correlator instance.
	 * 
	 * @param host
	 *            The name of the host machine running the correlator you wish to connect to
	 * @param port
	 *            The port on which the running correlator is listening for connections
	 * @param processName
	 *            A unique client application identifier
	 * @param args
	 *            Arguments to the plugins
	 * @return A reference to an object which can be used to inject management CDPs, send and receive
	 *         events
	 * @exception EngineException
	 *                If there is a problem connecting to the correlator
	 */
	public static EngineManagement connectToEngine(String host, int port,
			String processName, String[] args) throws EngineException {
		return connectToEngineViaTCP(host, port, processName, args);
	}

	private static EngineManagement connectToEngineViaTCP(String host, int port,
			String processName) throws EngineException {
		return connectToEngineViaTCP(host, port, processName, null, false, false);
	}

	private static EngineManagement connectToEngineViaTCP(String host, int port,
			String processName, String[] args) throws EngineException {
		return connectToEngineViaTCP(host, port, processName, args, false, false);
	}

	/**
	 * All public connect methods end here. Any exception from the constructor, checked or not, is
	 * wrapped in an EngineException that keeps the original as its cause.
	 */
	protected static EngineManagement connectToEngineViaTCP(String host,
			int port, String processName, String[] args, boolean receiveOnly, boolean monitorOnly)
			throws EngineException {
        try {
		    return new CorrelatorManagement_TCP(host, port, processName, args, receiveOnly, monitorOnly);
        } catch (Exception e) {
            String extraMsg;
            // Prefers the message of the deepest Raldemex exception in the cause chain; if there is
            // none, uses the message of the caught exception itself.
            Throwable rootRaldemexThrowable=ExceptionUtil.getRootRaldemexCause(e);
            if (null!=rootRaldemexThrowable) {
                extraMsg="; root exception is: "+ExceptionUtil.getMessageFromException(rootRaldemexThrowable);
            }else {
                extraMsg=": "+ExceptionUtil.getMessageFromException(e);
            }

           throw new EngineException("Failed to connect to engine"+extraMsg, e);
        }
	}

}
