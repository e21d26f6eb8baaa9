package com.raldemex.net.interfaces;

import com.raldemex.message.ComponentIDTuple;

import java.util.List;
import java.util.Map;

/**
 * The management interface of a running component: identity, versions, log level,
 * connections, free-text requests and shutdown.
 */
public interface GenericComponentManagement extends PingableClient
{
	/**
	 * The log levels of a component. LOGLEVEL_UNKNOWN stands for a level that has no name here.
	 */
	public enum GenericComponentLogLevel
	{
		/**
		 * The ordinals index GenericComponentLogLevelNames, so adding or reordering constants
		 * needs the same change in that array.
		 */
		LOGLEVEL_DEBUG,
		LOGLEVEL_INFO,
		LOGLEVEL_WARN,
		LOGLEVEL_ERROR,
		LOGLEVEL_FATAL,
		LOGLEVEL_CRIT,
		LOGLEVEL_OFF,
		/**
		 * Kept last, matching "UNKNOWN" at the end of the names array.
		 */
		LOGLEVEL_UNKNOWN
	}

	/**
	 * The name of each log level, indexed by the ordinal of its GenericComponentLogLevel constant.
	 */
	public static final String[] GenericComponentLogLevelNames = {
		"DEBUG", "INFO", "WARN", "ERROR", "FATAL", "CRIT", "OFF", "UNKNOWN"
	};

	/**
	 * The properties a component reports for one information category.
	 */
	public static class GenericComponentInfo
	{
		private final String category;
		/**
		 * Stored as passed, so later changes by the caller show up in toString.
		 */
		private final Map<String, String> properties;

		public GenericComponentInfo(String category, Map<String, String> properties)
		{
			this.category = category;
			this.properties = properties;
		}

		/**
		 * The category on the first line, then one "key: value" line per property.
		 */
		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder(category);
			// Lines follow the map's iteration order. For example, category "memory" with used=10
			// gives "memory\nused: 10".
			for (Map.Entry<String, String> e : properties.entrySet()) {
				s.append('\n').append(e.getKey()).append(": ").append(e.getValue());
			}
			return s.toString();
		}
	}

	/**
	 * The connections of a component: those sending to it and those receiving from it.
	 */
	public static class GenericComponentConnectionSet
	{
		/**
		 * Both lists are stored and returned as passed.
		 */
		private final List<GenericComponentSender> senders;
		private final List<GenericComponentReceiver> receivers;

		public GenericComponentConnectionSet(List<GenericComponentSender> senders, List<GenericComponentReceiver> receivers)
		{
			this.senders = senders;
			this.receivers = receivers;
		}

		public List<GenericComponentSender> getSenders()
		{
			return senders;
		}

		public List<GenericComponentReceiver> getReceivers()
		{
			return receivers;
		}
	}

	/**
	 * A connection that sends events to the component.
	 */
	public static class GenericComponentSender
	{
		private final String name;
		private final String remoteHost;
		private final int remotePort;
		private final long physicalId;
		private final long logicalId;

		public GenericComponentSender(String name, String remoteHost, int remotePort, long physicalId, long logicalId)
		{
			this.name = name;
			this.remoteHost = remoteHost;
			this.remotePort = remotePort;
			this.physicalId = physicalId;
			this.logicalId = logicalId;
		}

		public String getName()
		{
			return name;
		}

		public String getRemoteHost()
		{
			return remoteHost;
		}

		public int getRemotePort()
		{
			return remotePort;
		}

		public long getPhysicalId()
		{
			return physicalId;
		}

		public long getLogicalId()
		{
			return logicalId;
		}
	}

	/**
	 * A connection that receives events from the component on some channels (all of them when
	 * the channel list is empty).
	 */
	public static class GenericComponentReceiver extends GenericComponentSender
	{
		/**
		 * Name, address and ids come from GenericComponentSender, so a receiver is accepted
		 * wherever a sender is.
		 */
		private final List<String> channels;
		private final boolean slow;
		/**
		 * This is the receiver's setting, and isSlow gives its current state.
		 */
		private final boolean disconnectIfSlow;

		public GenericComponentReceiver(String name, String remoteHost, int remotePort, long physicalId, long logicalId,
				List<String> channels, boolean slow, boolean disconnectIfSlow)
		{
			super(name, remoteHost, remotePort, physicalId, logicalId);
			this.channels = channels;
			this.slow = slow;
			this.disconnectIfSlow = disconnectIfSlow;
		}

		/** The channels received from; empty means all channels. */
		public List<String> getChannels()
		{
			return channels;
		}

		/** Whether the receiver is currently slow. */
		public boolean isSlow()
		{
			return slow;
		}

		/** Whether the receiver is disconnected, rather than waited for, when it is slow. */
		public boolean disconnectIfSlow()
		{
			return disconnectIfSlow;
		}
	}

	/** Checks that the component answers. */
	@Override
	public void ping() throws GenericComponentManagementException;

	/** Asks the component to check itself; true when it reports itself healthy. */
	public boolean deepPing() throws GenericComponentManagementException;

	/** The operating system process id of the component. */
	public long getPID() throws GenericComponentManagementException;

	/** Asks the component to shut down, giving the reason. */
	public void shutdown(String why) throws GenericComponentManagementException;

	/**
	 * Disconnects the receiver with the given ids.
	 *
	 * @return true if a connection was dropped
	 */
	public boolean disconnectReceiverByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException;

	/**
	 * Disconnects the sender with the given ids.
	 *
	 * @return true if a connection was dropped
	 */
	public boolean disconnectSenderByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException;

	/**
	 * The component's name.
	 */
	public String getName() throws GenericComponentManagementException;

	/** A readable name of the kind of component, e.g. "correlator". */
	public String getType() throws GenericComponentManagementException;

	/**
	 * Together with the logical id, this forms the component's ComponentIDTuple.
	 */
	public long getPhysicalId() throws GenericComponentManagementException;

	public long getLogicalId() throws GenericComponentManagementException;

	/** The current log level; LOGLEVEL_UNKNOWN if the component reports a level with no name here. */
	public GenericComponentLogLevel getLogLevel() throws GenericComponentManagementException;

	/**
	 * Sets one of the named levels.
	 */
	public void setLogLevel(GenericComponentLogLevel level) throws GenericComponentManagementException;

	public String getComponentVersion() throws GenericComponentManagementException;

	/** The version of the product the component belongs to. */
	public String getProductVersion() throws GenericComponentManagementException;

	/**
	 * The build number and platform of the component's build.
	 */
	public String getBuildNumber() throws GenericComponentManagementException;

	public String getBuildPlatform() throws GenericComponentManagementException;

	/** The name of the host the component runs on. */
	public String getHostname() throws GenericComponentManagementException;

	/** The user the component runs as. */
	public String getUsername() throws GenericComponentManagementException;

	/** The working directory of the component. */
	public String getCurrentDirectory() throws GenericComponentManagementException;

	/** The port the component listens on. */
	public int getRemotePort() throws GenericComponentManagementException;

	/**
	 * Sends a free-text request to the component.
	 *
	 * @return the reply: empty on success, otherwise the error text
	 */
	public String doRequest(String request) throws GenericComponentManagementException;

	/** The properties the component reports for a category. */
	public GenericComponentInfo getInfo(String category) throws GenericComponentManagementException;

	/** The current senders and receivers of the component. */
	public GenericComponentConnectionSet getConnections() throws GenericComponentManagementException;
}
