/*
 * Asks the MCU for its current sequence numbers with a one-byte command, and in onReceive loads
 * the reply into the shared inward and outward counters that PowaMsgHeader keeps for four device
 * types.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

class TSeriesUpdateSequenceNumbersMsg extends PowaMsg {

    public TSeriesUpdateSequenceNumbersMsg(PowaDeviceConn deviceConn) {
        super(deviceConn);
        data = new byte[1];
        data[0] = 0x03;
        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
        this.hasCallback = false;
    }

    @Override
    public void dataReceived(byte[] pRawData){

    }

    @Override
    public void onReceive(byte[] pRawData) {
        try {
            byte[] onlyData = getOnlyData(pRawData);

            // Payload bytes are read in inward/outward pairs: MCU at 0-1, printer 2-3, cash drawer
            // 4-5, rotation sensor 6-7. A payload shorter than eight bytes throws partway, and the
            // pairs set before that stay applied; six bytes, for example, update only the first
            // three devices.
            PowaMsgHeader.setSequenceInward(PowaMsgHeader.DeviceType.MCU, onlyData[0]);
            PowaMsgHeader.setSequenceOutward(PowaMsgHeader.DeviceType.MCU, onlyData[1]);
            PowaMsgHeader.setSequenceInward(PowaMsgHeader.DeviceType.PRINTER, onlyData[2]);
            PowaMsgHeader.setSequenceOutward(PowaMsgHeader.DeviceType.PRINTER, onlyData[3]);
            PowaMsgHeader.setSequenceInward(PowaMsgHeader.DeviceType.CASH_DRAWER, onlyData[4]);
            PowaMsgHeader.setSequenceOutward(PowaMsgHeader.DeviceType.CASH_DRAWER, onlyData[5]);
            PowaMsgHeader.setSequenceInward(PowaMsgHeader.DeviceType.ROTATION_SENSOR, onlyData[6]);
            PowaMsgHeader.setSequenceOutward(PowaMsgHeader.DeviceType.ROTATION_SENSOR, onlyData[7]);
        } catch (Exception ex) {
            // short or malformed responses are ignored
        }
    }
}
