package com.calbelia.android.sdk.powapos.core.abstracts;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

/**
 * Writes to the USB-COM ports. Data and attach events arrive through PowaPOSCallback.
 */
public interface PowaUSB extends PowaPeripheral {

    /**
     * Data coming back from the port arrives through onUSBReceivedData.
     */
    void writeUSBData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data);
}
