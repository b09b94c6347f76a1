/*
 * Holds one device's name, MAC address, list position and an untyped device handle, all set once
 * by the constructor and only read back through the getters.
 */
package com.calbelia.android.sdk.common.dataobjects;

import java.io.Serializable;

public class PowaDeviceObject implements Serializable {
    private static final long serialVersionUID = 1L;
    String name;
    String macAddress;
    int position;
    /**
     * Typed as Object, so serializing this instance throws NotSerializableException unless the
     * referenced device is Serializable or null.
     */
    Object device;


    public PowaDeviceObject(String name, String macAddress, int position, Object device) {
        super();
        this.name = name;
        this.macAddress = macAddress;
        this.position = position;
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getPosition() {
        return position;
    }

    public Object getDevice() {
        return device;
    }

}
