package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDriverConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

/**
 * Returns the hardware version of the MCU chip on the POS device.
 */
class TSeriesRequestHardwareVersionMsg extends PowaReqMsg {

    public TSeriesRequestHardwareVersionMsg(PowaDriverConn driver, Receiver receiver) {
        super(driver, receiver);

        data = new byte[1];
        data[0] = 0x01;

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    public void dataReceived(byte[] data) {
        try {
            byte[] onlyData = getOnlyData(data);
            notify(onlyData, getDataConverted(onlyData, "."));
        } catch (Exception e) {
            // Do nothing
        }
    }

}
