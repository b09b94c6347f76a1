/*
 * Asks the cash drawer device for its status. On reply it turns the first byte after the header
 * into a CashDrawerStatus, reports it through the callback manager and then notifies the receiver.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallbackIntMgr;

/**
 * class TSeriesRequestCashDrawerStatusMsg
 * Purpose: msg class to get MCU cash drawer status
 * */
class TSeriesRequestCashDrawerStatusMsg extends PowaReqMsg
{
    public TSeriesRequestCashDrawerStatusMsg(PowaDeviceConn connection, Receiver messageReceiver)
    {
        super(connection, messageReceiver);

        data = new byte[1];
        data[0] = (byte) 0x01;       //request cash drawer status

        header.setDeviceType(PowaMsgHeader.DeviceType.CASH_DRAWER);
    }

    @Override
    public void dataReceived(byte[] data_)
    {
        try
        {
            // The parsed header is discarded. Any exception here or below, such as a reply with no
            // byte after the header, skips both the status callback and notify.
            new PowaMsgHeader(data_);

            byte statusByte = data_[PowaMsgHeader.HEADER_LENGTH];
            PowaPOSEnums.CashDrawerStatus status = PowaPOSEnums.CashDrawerStatus.valueOf(statusByte);

            //========================================
            //fire activity`s/ service`s default method
            //========================================
            PowaPeripheralCallbackIntMgr.getInstance().onCashDrawerStatus(status);
            // Unlike the other requests, this one gives the receiver the whole reply, header
            // included, joined with ".".
            notify(data_, getDataConverted(data_, "."));
        }
        catch(Exception e)
        {

        }
    }
}
