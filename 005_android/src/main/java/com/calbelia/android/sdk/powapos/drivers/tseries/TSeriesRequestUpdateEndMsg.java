package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * Called when there is no more update data to send to the device.
 * This notifies the POS device that the new firmware has been completely sent in.
 */
class TSeriesRequestUpdateEndMsg extends PowaReqMsg {

    /**
     * Class Constructor
     *
     * @param driver   The driver connection.
     * @param receiver The Receiver functor callback.
     */
    public TSeriesRequestUpdateEndMsg(PowaDeviceConn driver, Receiver receiver) {
        super(driver, receiver);

        data = new byte[1];
        data[0] = (byte) 0xf4;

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

            notify(onlyData, getDataConverted(onlyData, ""));
        } catch (Exception e) {
            // Do nothing
        }
    }

}
