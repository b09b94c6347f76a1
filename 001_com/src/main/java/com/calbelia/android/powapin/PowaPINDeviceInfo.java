package com.calbelia.android.powapin;

import java.io.Serializable;

/**
 * Facade for a remote device.
 *
 */
public final class PowaPINDeviceInfo implements Serializable {


    private static final long serialVersionUID = 259490320282570L;

    /**
     * The Bluetooth address of the remote device.
     */
    private final String address;
    /**
     * The Bluetooth name of the device.
     */
    private final String name;
    /**
     * The position of the device in the dock.
     */
    private final int position;
    /**
     * The firmware version of the device.
     */
    private String firmwareVersion;

    public PowaPINDeviceInfo(String address,
                             String name,
                             int position,
                             String firmwareVersion) {
        this.address = address;
        this.name = name;
        this.position = position;
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Returns the Bluetooth address of this remote device.
     *
     * @return the Bluetooth address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Returns the Bluetooth name of this remote device.
     *
     * @return the Bluetooth name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the position of this device on the dock.
     *
     * @return the position of the device on the dock.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Returns the firmware version of this remote device.
     *
     * @return the firmware version of this device
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Sets the firmware version of this remote device.
     *
     * @param firmwareVersion The firmware version.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public int hashCode() {
        int hash = 19;
        hash = hash * 5 + address.hashCode();
        hash = hash * 61 + position;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PowaPINDeviceInfo)) {
            return false;
        }

        final PowaPINDeviceInfo that = (PowaPINDeviceInfo) obj;
        return (address.equals(that.address)) && (position == that.position);
    }

    @Override
    public String toString() {
        return "RemoteDevice{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", position=" + position +
                ", firmwareVersion=" + firmwareVersion +
                '}';
    }
}
