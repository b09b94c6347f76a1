package com.calbelia.android.powapos.common.base;

/**
 * General interface for devices that allows to connect and disconnect. Also has a method to know
 * if the device is conneted the middleware.
 */
public interface PowaDevice {
    /**
     * Opens the connection to this device but does not open it completely. Will be completed when "isConnected" returns true.
     */
    void connect();

    /**
     * Disconnects the app from this device.
     */
    void disconnect();

    /**
     * Returns true if it is connected with this device.
     * @return
     */
    boolean isConnected();
}
