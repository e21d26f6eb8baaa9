package com.raldemex.net.beans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for GenericComponentManagementBean, providing its icons and
 * the properties of its superclass.
 */
public class GenericComponentManagementBeanBeanInfo extends SimpleBeanInfo {

    protected Class<?> beanClass = GenericComponentManagementBean.class;

    /**
     * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Null makes introspection work out this class's own properties by reflection; the
        // superclass's come from getAdditionalBeanInfo.
        return null;
    }

    /**
     * Loads the icon of the requested kind, if a file name is set for it.
     */
    @Override
    public java.awt.Image getIcon(int iconKind) {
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
        return null;
    }

    // Define container variables
    protected String iconColor16x16Filename;
    /**
     * Unset here, so getIcon returns null until a subclass assigns file names.
     */
    protected String iconColor32x32Filename;
    protected String iconMono16x16Filename;
    protected String iconMono32x32Filename;

    /**
     * Includes the bean info of the superclass, so its properties are exposed.
     */
    @Override
    public java.beans.BeanInfo[] getAdditionalBeanInfo() {
        Class<?> superclass = beanClass.getSuperclass();
        try {
            // Introspecting the superclass picks up AbstractGenericComponentManagementBeanBeanInfo
            // and its property descriptors.
            BeanInfo superBeanInfo = Introspector.getBeanInfo(superclass);
            return new java.beans.BeanInfo[] { superBeanInfo };
        } catch (IntrospectionException ex) {
            ex.printStackTrace();
        }
        // On failure only this class's own reflected properties are exposed.
        return null;
    }
}
