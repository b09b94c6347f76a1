/*
 * Same shape as the end-of-update request but with its own command byte: one MCU byte, sequencing
 * on, a 60000 timeout, and the reply's data section passed on through notify.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

class TSeriesRequestUpdateStartMsg extends PowaReqMsg {
    public TSeriesRequestUpdateStartMsg(PowaDeviceConn deviceConn, Receiver receiver) {
        super(deviceConn, receiver);

        data = new byte[1];
        data[0] = -16;
        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);

        hasSequence = true;
        timeout = 60000;
    }

    @Override
    public void dataReceived(byte[] pRawData) {
        try {
            new PowaMsgHeader(pRawData);
            byte[] onlyData = getOnlyData(pRawData);
            // Unlike the end-of-update request, the converted form uses "." as the second argument
            // to getDataConverted.
            this.notify(onlyData, getDataConverted(onlyData, "."));
        } catch (Exception ex) {
            // malformed responses are ignored
        }
    }

}
