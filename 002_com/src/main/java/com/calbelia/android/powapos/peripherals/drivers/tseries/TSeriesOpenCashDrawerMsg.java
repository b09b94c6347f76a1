/*
 * Builds the one-shot command that tells the cash drawer device to open. It is a single zero byte
 * addressed to CASH_DRAWER and sent with no callback and no sequence number, so any reply bytes
 * passed to either receive method are dropped.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

/**
 * class TSeriesOpenCashDrawerMsg
 * Purpose: msg class to instruct MCU to open cash drawer
 * */
class TSeriesOpenCashDrawerMsg extends PowaMsg
{
    public TSeriesOpenCashDrawerMsg(PowaDeviceConn connection)
    {
        super(connection);

        data = new byte[1];
        data[0] = 0x00;

        header.setDeviceType(PowaMsgHeader.DeviceType.CASH_DRAWER);

        hasCallback = false;
        hasSequence = false;
    }

    @Override
    public void dataReceived(byte[] data) {}

    @Override
    public void onReceive(byte[] data) {}
}
