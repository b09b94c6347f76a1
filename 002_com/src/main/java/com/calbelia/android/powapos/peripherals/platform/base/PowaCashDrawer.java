package com.calbelia.android.powapos.peripherals.platform.base;

import com.calbelia.android.powapos.common.base.PowaDevice;

/**
 * This interface contains the methods available for a PowaCashDrawer device.
 */
public interface PowaCashDrawer extends PowaDevice {

    /**
     * Opens the cash drawer
     */
    public void openCashDrawer();

    /**
     * Requests the status of the cash drawer
     */
    public void requestCashDrawerStatus();
}
