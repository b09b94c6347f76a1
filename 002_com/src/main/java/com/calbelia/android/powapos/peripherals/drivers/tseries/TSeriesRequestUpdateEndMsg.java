/*
 * Sends a one-byte MCU command with sequencing on and a 60000 timeout, then hands the data section
 * of the reply to the receiver through notify.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

class TSeriesRequestUpdateEndMsg extends PowaReqMsg {
    public TSeriesRequestUpdateEndMsg(PowaDeviceConn deviceConn, Receiver receiver) {
        super(deviceConn, receiver);

        data = new byte[1];
        data[0] = -12;
        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);

        hasSequence = true;
        timeout = 60000;
    }

    @Override
    public void dataReceived(byte[] pRawData) {
        try {
            new PowaMsgHeader(pRawData);
            byte[] onlyData = getOnlyData(pRawData);
            // Passes the payload both raw and converted with an empty second argument; if building
            // the header from the raw reply throws, this call is skipped.
            this.notify(onlyData, getDataConverted(onlyData, ""));
        } catch (Exception ex) {
            // malformed responses are ignored
        }
    }

}
