package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * Resets the MCU chip on the POS device.
 */
class TSeriesRequestResetMsg extends PowaReqMsg {

    /**
     * Class Constructor
     *
     * @param driver    The driver connection.
     * @param receiver  The Receiver functor callback.
     */
    public TSeriesRequestResetMsg(PowaDeviceConn driver, Receiver receiver) {
        super(driver, receiver);

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
        data = new byte[1];
        data[0] = 0x06;
        hasSequence = true;
    }

    /**
     * Called when data has been received back from the POS device.
     *
     * @param data  The array of data that has been received back from the POS device.
     */
    public void dataReceived(byte[] data) {
        try {
            byte[] onlyData = getOnlyData(data);
            notify(onlyData, getDataConverted(onlyData, ""));
        } catch (Exception e) {
            // Do nothing
        }
    }

}
