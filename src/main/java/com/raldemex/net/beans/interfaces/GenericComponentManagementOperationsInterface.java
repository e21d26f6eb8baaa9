/*
 * Gives a bean the management calls of GenericComponentManagement, minus ping, getConnections and
 * the two disconnect-by-id calls, plus a check of whether the bean is connected to the component's
 * management interface. Every call except that check declares GenericComponentManagementException.
 */
package com.raldemex.net.beans.interfaces;

import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;

/**
 * The generic component management operations a bean offers on the component it is connected
 * to. See GenericComponentManagement for what each one does.
 */
public interface GenericComponentManagementOperationsInterface
{
	/** Whether the bean is connected to the component's management interface. */
	public boolean isGenericComponentManagementAvailable();

	/**
	 * True only when the component's own check reports it healthy; an unhealthy component gives
	 * false rather than an exception.
	 */
	public boolean deepPing() throws GenericComponentManagementException;

	public long getPID() throws GenericComponentManagementException;

	public void shutdown(String why) throws GenericComponentManagementException;

	public String getName() throws GenericComponentManagementException;

	public String getType() throws GenericComponentManagementException;

	public long getPhysicalId() throws GenericComponentManagementException;

	public long getLogicalId() throws GenericComponentManagementException;

	/**
	 * A level's display name is GenericComponentLogLevelNames at its ordinal: LOGLEVEL_WARN has
	 * ordinal 2, which gives "WARN". LOGLEVEL_UNKNOWN stands for a level that has no name there.
	 */
	public GenericComponentManagement.GenericComponentLogLevel getLogLevel() throws GenericComponentManagementException;

	public void setLogLevel(GenericComponentManagement.GenericComponentLogLevel logLevel) throws GenericComponentManagementException;

	public String getComponentVersion() throws GenericComponentManagementException;

	public String getProductVersion() throws GenericComponentManagementException;

	public String getBuildNumber() throws GenericComponentManagementException;

	public String getBuildPlatform() throws GenericComponentManagementException;

	public String getHostname() throws GenericComponentManagementException;

	public String getUsername() throws GenericComponentManagementException;

	public String getCurrentDirectory() throws GenericComponentManagementException;

	public int getRemotePort() throws GenericComponentManagementException;

	/**
	 * The reply is empty on success; otherwise it carries the error text.
	 */
	public String doRequest(String request) throws GenericComponentManagementException;

	/**
	 * The result's toString prints the category, then one "key: value" line per property.
	 */
	public GenericComponentManagement.GenericComponentInfo getInfo(String category) throws GenericComponentManagementException;
}
