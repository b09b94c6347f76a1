package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * Gets the serial number of the T-Series
 */
class TSeriesRequestSerialNumberMsg extends PowaReqMsg {

    /**
     * Class Constructor
     *
     * @param driver   The driver connection.
     * @param receiver The Receiver functor callback.
     */
    public TSeriesRequestSerialNumberMsg(PowaDeviceConn driver, Receiver receiver) {
        super(driver, receiver);

        data = new byte[1];
        data[0] = 0x02;

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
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
        }
    }

}
