/*
 * Sends a request with an empty payload addressed to ROTATION_SENSOR. dataReceived does nothing,
 * so this class never passes a reply on to the receiver.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * class TSeriesRequestRotationSensorStatusMsg
 * Purpose: msg class to get rotation sensor`s status
 * */
class TSeriesRequestRotationSensorStatusMsg extends PowaReqMsg
{
    public TSeriesRequestRotationSensorStatusMsg(PowaDeviceConn connection, Receiver messageReceiver)
    {
        super(connection, messageReceiver);

        data = new byte[0];

        header.setDeviceType(PowaMsgHeader.DeviceType.ROTATION_SENSOR);
    }

    @Override
    public void dataReceived(byte[] data_) {}
}
