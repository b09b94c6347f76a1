/*
 * Sends the sequenced MCU reset command and passes any reply payload to the receiver. Its string
 * form is joined with an empty separator rather than ".".
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * class TSeriesRequestResetMsg
 * Purpose: msg class to instruct to reset MCU
 * */
class TSeriesRequestResetMsg extends PowaReqMsg
{
    public TSeriesRequestResetMsg(PowaDeviceConn connection, Receiver messageReceiver)
    {
        super(connection, messageReceiver);

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);

        data = new byte[1];
        data[0] = (byte) 0x06;       //reset command

        hasSequence = true;
    }

    @Override
    public void dataReceived(byte[] data_)
    {
        try
        {
            // Exceptions while extracting the payload or notifying are swallowed, so a bad reply
            // produces no notification.
            byte[] onlyData = getOnlyData(data_);
            notify(onlyData, getDataConverted(onlyData, ""));
        }
        catch(Exception e)
        {

        }
    }
}
