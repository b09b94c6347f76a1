package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

/**
 * Request sent to the MCU to read back the current inward and outward sequence numbers; the reply
 * restores them for the MCU, printer, cash drawer and rotation sensor.
 */
class TSeriesUpdateSequenceNumbersMsg extends PowaMsg {
    public TSeriesUpdateSequenceNumbersMsg(PowaDeviceConn interfaceConn) {
        super(interfaceConn);

        // Request code for the sequence numbers update
        data = new byte[1];
        data[0] = (byte) 0x03;

        // Override device type for msg header as the message is sent to MCU
        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);

        // Setting hasCallback to false prevents this msg from waiting for response
        hasCallback = false;
    }

    @Override
    public void onReceive(byte[] _data) {
        try {
            // Payload after stripping is eight bytes, an inward and outward pair per device in
            // this order; a shorter reply throws and is swallowed, leaving any counters already
            // set in place.
            _data = getOnlyData(_data);
            PowaMsgHeader.setSequenceInward(PowaMsgHeader.DeviceType.MCU, _data[0]);
            PowaMsgHeader.setSequenceOutward(PowaMsgHeader.DeviceType.MCU, _data[1]);

            PowaMsgHeader.setSequenceInward(PowaMsgHeader.DeviceType.PRINTER, _data[2]);
            PowaMsgHeader.setSequenceOutward(PowaMsgHeader.DeviceType.PRINTER, _data[3]);

            PowaMsgHeader.setSequenceInward(PowaMsgHeader.DeviceType.CASH_DRAWER, _data[4]);
            PowaMsgHeader.setSequenceOutward(PowaMsgHeader.DeviceType.CASH_DRAWER, _data[5]);

            PowaMsgHeader.setSequenceInward(PowaMsgHeader.DeviceType.ROTATION_SENSOR, _data[6]);
            PowaMsgHeader.setSequenceOutward(PowaMsgHeader.DeviceType.ROTATION_SENSOR, _data[7]);
        } catch (Exception e) {

        }
    }

    public void dataReceived(byte[] data) {
        // No operation
    }
}
