/*
 * Requests the MCU hardware version and forwards the reply payload to the receiver as raw bytes
 * and as a "."-joined string.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * class TSeriesRequestHardwareVersionMsg
 * Purpose: msg class to get MCU hardware version
 * */
class TSeriesRequestHardwareVersionMsg extends PowaReqMsg
{
    public TSeriesRequestHardwareVersionMsg(PowaDeviceConn connection, Receiver messageReceiver)
    {
        super(connection, messageReceiver);

        data = new byte[1];
        data[0] = (byte) 0x01;       //request hardware version

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    @Override
    public void dataReceived(byte[] data_)
    {
        try
        {
            // There is no length check or header parse here; an exception from a short or
            // malformed reply is swallowed, and the receiver is not notified.
            byte[] onlyData = getOnlyData(data_);
            notify(onlyData, getDataConverted(onlyData, "."));
        }
        catch(Exception e)
        {

        }
    }
}
