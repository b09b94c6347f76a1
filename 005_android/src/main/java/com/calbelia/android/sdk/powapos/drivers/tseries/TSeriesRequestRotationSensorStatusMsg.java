/*
 * Requests the rotation sensor status with an empty payload. Only the header, whose device type is
 * set to ROTATION_SENSOR, marks what is asked for.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * Requests the rotation sensor status of the POS device.
 */
class TSeriesRequestRotationSensorStatusMsg extends PowaReqMsg {

    public TSeriesRequestRotationSensorStatusMsg(PowaDeviceConn driver, Receiver receiver) {
        super(driver, receiver);

        data = new byte[0];
        header.setDeviceType(PowaMsgHeader.DeviceType.ROTATION_SENSOR);
    }

    /**
     * This method never calls notify, so the reply is dropped here.
     */
    public void dataReceived(byte[] data) {
        // Do nothing
    }

}
