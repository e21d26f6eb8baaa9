/*
 * Describes the bean properties of AbstractGenericComponentManagementBean to JavaBeans
 * introspection and builder tools, and supplies its icons. getPropertyDescriptors resolves each
 * named getter and setter against beanClass and marks host, port, beanConnected,
 * connectionPollingInterval and verbose as bound, since the bean fires a change event for each.
 * getIcon maps an icon kind to an optional file name and loads that image.
 */
package com.raldemex.net.beans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for AbstractGenericComponentManagementBean.
 */
public class AbstractGenericComponentManagementBeanBeanInfo extends SimpleBeanInfo {

    /**
     * Each PropertyDescriptor looks up its named methods on this class, so renaming an accessor
     * makes the constructor throw IntrospectionException.
     */
    protected Class<?> beanClass = AbstractGenericComponentManagementBean.class;

    /**
     * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // host property
            PropertyDescriptor _host = new PropertyDescriptor("host", beanClass, "getHost", "setHost");
            _host.setDisplayName("host");
            // Bound, because setHost fires a "host" change event after reconnecting, even when the
            // reconnect throws.
            _host.setBound(true);
            _host.setShortDescription("Name of the host where the server is running.");

            // port property
            PropertyDescriptor _port = new PropertyDescriptor("port", beanClass, "getPort", "setPort");
            _port.setDisplayName("port");
            _port.setBound(true);
            _port.setShortDescription("Port on which the server is listening.");

            // beanConnected property
            PropertyDescriptor _beanConnected = new PropertyDescriptor("beanConnected", beanClass, "getBeanConnected", null);
            // The null write method makes beanConnected read-only here; the bean changes it only
            // internally, from connect, disconnect and the polling thread.
            _beanConnected.setDisplayName("beanConnected");
            _beanConnected.setBound(true);
            _beanConnected.setShortDescription("Status of the bean - connected, or not connected.");

            // connectionPollingInterval property
            PropertyDescriptor _connectionPollingInterval = new PropertyDescriptor("connectionPollingInterval", beanClass, "getConnectionPollingInterval", "setConnectionPollingInterval");
            _connectionPollingInterval.setDisplayName("connectionPollingInterval");
            // The setter fires only on a real change, after a negative value is turned into 500;
            // for example, setting -1 while the interval is already 500 fires nothing.
            _connectionPollingInterval.setBound(true);
            _connectionPollingInterval.setShortDescription("Polling interval (in milliseconds) for the internal connection test thread.");

            // verbose property
            PropertyDescriptor _verbose = new PropertyDescriptor("verbose", beanClass, "getVerbose", "setVerbose");
            _verbose.setDisplayName("verbose");
            _verbose.setBound(true);
            _verbose.setShortDescription("Control if the bean provides verbose output during operation.");

            // An array of descriptors is returned:
            PropertyDescriptor[] pds = new PropertyDescriptor[] {
                            _host, 
                            _port,
                            _beanConnected,
                            _connectionPollingInterval,
                            _verbose
            };
            return pds;

        } catch (IntrospectionException ex) {
            // Returning null makes the Introspector fall back to discovering properties by
            // reflection.
            ex.printStackTrace();
            return null;
        }
    }

    // define container variables
    protected String iconColor16x16Filename;
    protected String iconColor32x32Filename;
    protected String iconMono16x16Filename;
    protected String iconMono32x32Filename;

    /**
     * Loads the icon of the requested kind, if a file name is set for it.
     */
    @Override
    public Image getIcon(int iconKind) {
        // Each kind returns null unless its file name is set, so no image is loaded for an unset
        // kind.
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16 :
                return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
            case BeanInfo.ICON_COLOR_32x32 :
                return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
            case BeanInfo.ICON_MONO_16x16 :
                return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
            case BeanInfo.ICON_MONO_32x32 :
                return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
        }
        // Any icon kind other than the four BeanInfo constants gets no icon.
        return null;
    }
}
