/*
 * Sends a two-byte printer command: fixed byte 0x0F followed by the caller's onLine byte, as
 * TSeriesPrinter.enableStatus does with 0x01. It asks for no callback, and both receive methods
 * ignore whatever arrives.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

/**
 * class TSeriesPrinterStatusMsg
 * Purpose: msg class to set printer`s status
 * */
public class TSeriesPrinterStatusMsg extends PowaMsg
{
    public TSeriesPrinterStatusMsg(PowaDeviceConn connection, byte onLine)
    {
        super(connection);

        data = new byte[2];
        data[0] = 0x0F;
        data[1] = onLine;

        header.setDeviceType(PowaMsgHeader.DeviceType.PRINTER);

        hasCallback = false;
    }

    @Override
    public void dataReceived(byte[] data) {}

    @Override
    public void onReceive(byte[] data) {}
}
