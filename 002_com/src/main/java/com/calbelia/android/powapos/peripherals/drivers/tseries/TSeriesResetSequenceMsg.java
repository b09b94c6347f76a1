/*
 * Sends a one-byte MCU command; any reply that reaches onReceive resets the class-wide sequence
 * state in PowaMsgHeader, and the reply's content is never read.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

class TSeriesResetSequenceMsg extends PowaMsg {

    public TSeriesResetSequenceMsg(PowaDeviceConn deviceConn) {
        super(deviceConn);

        data = new byte[1];
        data[0] = 0x04;
        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    /**
     * Left empty because the reply is handled in onReceive.
     */
    @Override
    public void dataReceived(byte[] pRawData) {

    }

    @Override
    public void onReceive(byte[] pRawData) {
        PowaMsgHeader.resetAllSequences();
    }
}
