package com.raldemex.net.beans;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean Info class for the {@link com.raldemex.net.beans.PingBean} Bean.<br>
 * 
 * Consult the PingBean class for property and event documentation.<br><br>
 * 
 * The naming convention is to use the bean class name + "BeanInfo".<br><br>
 */
public class PingBeanBeanInfo extends SimpleBeanInfo {
	/**
	 * Descriptors are resolved against this class; a subclass of this BeanInfo may point it at a
	 * different bean class.
	 */
	protected Class<?> beanClass = PingBean.class;
	
	/**
	 * Icon file names in order of icon kind
	 * (used to return images of the correct kind/sizefrom the BeanInfo class). 
	 */
	protected String iconColor16x16Filename;
	/**
	 * These names are null unless a subclass sets them, so getIcon returns null for every kind by
	 * default.
	 */
	protected String iconColor32x32Filename;
	protected String iconMono16x16Filename;
	protected String iconMono32x32Filename;
	
	public PingBeanBeanInfo() { }
	
	@Override
	public java.beans.PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor _host = new PropertyDescriptor(
					"host",           // programmatic property name
					beanClass,                      // bean class of bean
					"getHost",       			    // (String) name of getter method (null if none)
					"setHost");						// (String) name of setter method (null if none)
			_host.setDisplayName("host");          // display name
			_host.setBound(true);					// support property change listeners
			_host.setShortDescription("Name of the host where the agent is running.");
	
			PropertyDescriptor _port = new PropertyDescriptor(
					"port",                           // programmatic property name
					beanClass,                           // bean class of bean
					"getPort",       	    			 // (String) name of getter method (null if none)
					"setPort");							// (String) name of setter method (null if none)
			_port.setDisplayName("port");      // display name
			_port.setBound(true);
			_port.setShortDescription("Port on which the agent is listening.");
	
			PropertyDescriptor _beanConnected = new PropertyDescriptor(
					"beanConnected",  	                // programmatic property name
					beanClass,  	                    // bean class of bean
					"isBeanConnected",    	            // (String) name of getter method (null if none)
					null);								// (String) name of setter method (null if none)
			// The getter is isBeanConnected rather than getBeanConnected; the bean has both, and
			// they return the same field.
			_beanConnected.setDisplayName("beanConnected");          // display name
			_beanConnected.setBound(true);
			_beanConnected.setShortDescription("Status of the bean - connected, or not connected.");
	
			PropertyDescriptor _polling = new PropertyDescriptor(
					"polling",                          // programmatic property name
					beanClass,                          // bean class of bean
					"isPolling",		 	                // (String) name of getter method (null if none)
					null);										// (String) name of setter method (null if none)
			_polling.setDisplayName("polling");       // display name
			// Marked bound even though the bean never fires a "polling" change event.
			_polling.setBound(true);
			_polling.setShortDescription("Status of the background connection polling thread.");
	
			PropertyDescriptor _connectionPollingInterval = new PropertyDescriptor(
					"connectionPollingInterval",   				// programmatic property name
					beanClass,  				   				// bean class of bean
					"getConnectionPollingInterval",	  			// (String) name of getter method (null if none)
					"setConnectionPollingInterval");				// (String) name of setter method (null if none)
			_connectionPollingInterval.setDisplayName("connectionPollingInterval");  // display name
			_connectionPollingInterval.setBound(true);
			_connectionPollingInterval.setShortDescription(
					"Polling interval (in milliseconds) for the internal connection test thread.");
	
			// The order here is the order property editors list them; processName is left out, so
			// builder tools will not show it.
			PropertyDescriptor[] pds = {_host, _port, _beanConnected, _polling, _connectionPollingInterval};
			return pds;
			
		} catch (IntrospectionException ex) {
			ex.printStackTrace();
			// Returning null tells introspection to fall back to reflection, so a misnamed getter
			// or setter silently exposes every property it finds.
			return null;
		}
	}

	@Override
	public Image getIcon(int iconKind) {
		switch (iconKind) {
			case ICON_COLOR_16x16:
				return (iconColor16x16Filename != null) ? loadImage(iconColor16x16Filename) : null; 
			case ICON_COLOR_32x32:
				return (iconColor32x32Filename != null) ? loadImage(iconColor32x32Filename) : null; 
			case ICON_MONO_16x16:
				return (iconMono16x16Filename != null) ? loadImage(iconMono16x16Filename) : null; 
			case ICON_MONO_32x32:
				return (iconMono32x32Filename != null) ? loadImage(iconMono32x32Filename) : null;
		}
		// Unknown icon kinds fall through to null, meaning no icon is available.
		return null;
	}
}
