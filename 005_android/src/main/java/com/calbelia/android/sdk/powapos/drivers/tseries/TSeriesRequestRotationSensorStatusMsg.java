package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDriverConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

/**
 * Requests the rotation sensor status of the POS device.
 */
class TSeriesRequestRotationSensorStatusMsg extends PowaReqMsg {

    public TSeriesRequestRotationSensorStatusMsg(PowaDriverConn driver, Receiver receiver) {
        super(driver, receiver);

        data = new byte[0];
        header.setDeviceType(PowaMsgHeader.DeviceType.ROTATION_SENSOR);
    }

    public void dataReceived(byte[] data) {
        // Do nothing
    }

}
