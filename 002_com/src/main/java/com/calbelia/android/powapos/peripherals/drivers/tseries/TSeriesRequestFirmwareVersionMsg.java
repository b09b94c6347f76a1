/*
 * Requests the MCU firmware version and passes the reply payload to the receiver as raw bytes and
 * as a "."-joined string.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * class TSeriesRequestFirmwareVersionMsg
 * Purpose: msg class to get MCU firmware version
 * */
class TSeriesRequestFirmwareVersionMsg extends PowaReqMsg
{
    public TSeriesRequestFirmwareVersionMsg(PowaDeviceConn connection, Receiver messageReceiver)
    {
        super(connection, messageReceiver);

        data = new byte[1];
        data[0] = 0x00;

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    @Override
    public void dataReceived(byte[] data_)
    {
        try
        {
            //======================================
            //discard when data length is invalid
            //======================================
            if(data_.length <= PowaMsgHeader.HEADER_LENGTH) return;

            // The parsed header is discarded; an exception here or in getOnlyData silently skips
            // notify.
            new PowaMsgHeader(data_);
            byte[] onlyData = getOnlyData(data_);
            notify(onlyData, getDataConverted(onlyData, "."));
        }
        catch(Exception e)
        {
        }
    }
}
