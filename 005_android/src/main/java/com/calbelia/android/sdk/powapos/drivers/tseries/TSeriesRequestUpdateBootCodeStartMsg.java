package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * Start the update boot code procedure on the POS device.
 */
class TSeriesRequestUpdateBootCodeStartMsg extends PowaReqMsg {

    /**
     * Class Constructor
     *
     * @param driver    The driver connection.
     * @param boot      The bootloader firmware.
     * @param receiver  The Receiver functor callback.
     */
    public TSeriesRequestUpdateBootCodeStartMsg(PowaDeviceConn driver, byte[] boot, Receiver receiver) {
        super(driver, receiver);

        data = new byte[33];
        data[0] = (byte)0xf8;

        int j = 1;
        for (int i = 0; i < 32; i++) {
            data[j] = boot[i];
            j++;
        }

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
        hasSequence = true;
        timeout = 60 * 1000;
    }

    /**
     * Called when data has been received back from the POS device.
     *
     * @param data  The array of data that has been received back from the POS device.
     */
    public void dataReceived(byte[] data) {
        try {
            new PowaMsgHeader(data);
            byte[] onlyData = getOnlyData(data);

            notify(onlyData, getDataConverted(onlyData, "."));
        } catch (Exception e) {
            // Do nothing
        }
    }

}
