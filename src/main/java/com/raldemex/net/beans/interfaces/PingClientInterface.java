package com.raldemex.net.beans.interfaces;

import com.raldemex.net.ConnectionConstants;
import com.raldemex.util.CompoundException;

import java.beans.PropertyChangeListener;

/**
 * A bean that keeps a connection to a server open, pings it, and reports through the bound
 * property "beanConnected" whether it is connected.
 */
public interface PingClientInterface extends ConnectionConstants
{
	/** Connects to the server now, using the current host and port. */
	public void connectNow() throws CompoundException;

	/**
	 * Unlike dispose, the bean can connect again afterwards.
	 */
	public void disconnect() throws CompoundException;

	/** Stops polling and releases the connection for good. */
	public void dispose();

	/** Pings the server, connecting first when not connected. */
	public void pingServer() throws CompoundException;

	public String getHost();

	/**
	 * Like the other connection settings, this can throw, unlike setConnectionPollingInterval.
	 */
	public void setHost(String host) throws CompoundException;

	public int getPort();

	public void setPort(int port) throws CompoundException;

	public String getProcessName();

	public void setProcessName(String processName) throws CompoundException;

	/**
	 * Both accessors read the bound property "beanConnected".
	 */
	public boolean isBeanConnected();

	public boolean getBeanConnected();

	public int getConnectionPollingInterval();

	/**
	 * The interval is in milliseconds.
	 */
	public void setConnectionPollingInterval(int milliseconds);

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Registers for a single property, such as "beanConnected".
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
