/*
 * Describes one device a driver can offer, as a name, MAC address, list position and untyped
 * device handle fixed in the constructor; PowaPOS returns lists of these for scanners and takes
 * one back to select a scanner.
 */
package com.calbelia.android.powapos.common.dataobjects;

import java.io.Serializable;

public class PowaDeviceObject implements Serializable {
    private static final long serialVersionUID = 1L;
    String name;
    String macAddress;
    int position;
    Object device;

    public PowaDeviceObject(String name, String macAddress, int position,
            Object device) {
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
