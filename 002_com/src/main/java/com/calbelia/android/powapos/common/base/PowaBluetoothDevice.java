package com.calbelia.android.powapos.common.base;

/**
 * This only adds the link check to PowaDevice, so isConnected and isDeviceConnected can disagree.
 */
public interface PowaBluetoothDevice extends PowaDevice {
    /**
     * Returns true when the middleware is connected to the MCU
     */
    boolean isDeviceConnected();
}
