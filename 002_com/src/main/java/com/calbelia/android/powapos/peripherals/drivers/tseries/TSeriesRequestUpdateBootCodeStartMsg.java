/*
 * Starts an MCU boot-code update by sending command byte 0xF8 followed by a 32-byte firmware
 * signature. The request is sequenced and has a timeout of 60000. The reply payload goes to the
 * receiver as bytes and as a "."-joined string.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * class TSeriesRequestUpdateBootCodeStartMsg
 * Purpose: msg class to set MCU boot code update start
 * */
class TSeriesRequestUpdateBootCodeStartMsg extends PowaReqMsg
{
    public TSeriesRequestUpdateBootCodeStartMsg(PowaDeviceConn connection, byte[] firmwareSignature_, Receiver messageReceiver)
    {
        super(connection, messageReceiver);

        data = new byte[33];            //command(0xF8) + 32 bytes of firmware signature
        data[0] = (byte) 0xF8;

        int dataPointer = 1;

        // Only the first 32 signature bytes are copied; a shorter array throws from the
        // constructor, and extra bytes are ignored.
        for(int i = 0;i < 32;i ++) data[dataPointer ++] = firmwareSignature_[i];

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);

        hasSequence = true;
        timeout = 60000;
    }

    @Override
    public void dataReceived(byte[] data_)
    {
        try
        {
            new PowaMsgHeader(data_);
            byte[] onlyData = getOnlyData(data_);
            notify(onlyData, getDataConverted(onlyData, "."));
        }
        catch(Exception e)
        {

        }
    }
}
