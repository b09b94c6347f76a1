/*
 * Requests the MCU hardware version with the one-byte command 0x01. On reply, the header is
 * stripped with getOnlyData, and the payload is passed to notify together with its
 * getDataConverted form using the "." argument.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * Returns the hardware version of the MCU chip on the POS device.
 */
class TSeriesRequestHardwareVersionMsg extends PowaReqMsg {

    public TSeriesRequestHardwareVersionMsg(PowaDeviceConn driver, Receiver receiver) {
        super(driver, receiver);

        data = new byte[1];
        data[0] = 0x01;

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    /**
     * An exception while extracting or converting the reply is caught, so notify is skipped and no
     * result is delivered for that reply.
     */
    public void dataReceived(byte[] data) {
        try {
            byte[] onlyData = getOnlyData(data);
            notify(onlyData, getDataConverted(onlyData, "."));
        } catch (Exception e) {
            // Do nothing
        }
    }

}
