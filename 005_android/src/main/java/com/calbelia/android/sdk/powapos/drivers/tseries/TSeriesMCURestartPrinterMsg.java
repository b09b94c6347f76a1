package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

/**
 * Asks the MCU to restart the printer, e.g. after an image print was cut off by a reconnection.
 */
class TSeriesMCURestartPrinterMsg extends PowaMsg {

    /**
     * Class Constructor
     *
     * @param driver    The driver connection.
     */
    public TSeriesMCURestartPrinterMsg(PowaDeviceConn driver) {
        super(driver);

        data = new byte[1];
        // A single command byte 0x11 to the MCU, with no port or values.
        data[0] = (byte) 0x11;

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
        // No reply is awaited, which is why dataReceived does nothing.
        hasCallback = false;
    }

    /**
     * Unused.
     */
    public void dataReceived(byte[] data) {
        // Do nothing here.
    }
}
