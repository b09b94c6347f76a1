/*
 * Requests the MCU serial number and passes the reply payload to the receiver as raw bytes and as
 * a string joined with no separator.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * class TSeriesRequestSerialNumberMsg
 * Purpose: msg class to get MCU`s serial number
 * */
class TSeriesRequestSerialNumberMsg extends PowaReqMsg
{
    public TSeriesRequestSerialNumberMsg(PowaDeviceConn connection, Receiver messageReceiver)
    {
        super(connection, messageReceiver);

        data = new byte[1];
        data[0] = (byte) 0x02;       //request serial no.

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    @Override
    public void dataReceived(byte[] data_)
    {
        try
        {
            // The parsed header is discarded; an exception here or below skips notify silently.
            new PowaMsgHeader(data_);
            byte[] onlyData = getOnlyData(data_);
            notify(onlyData, getDataConverted(onlyData, ""));
        }
        catch(Exception e)
        {
        }
    }
}
