/*
 * Wraps caller-supplied bytes in a sequenced message addressed to one of the USBCOM ports; no
 * reply data is processed.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

public class TSeriesUSBCOMWriteDataMsg extends PowaMsg {

    public TSeriesUSBCOMWriteDataMsg(PowaDeviceConn deviceConn, PowaPOSEnums.PowaUSBCOMPort usbcomPort, byte[] pData) {
        super(deviceConn);

        this.data = pData;

        // The port's byte picks the header device type, so USBCOM_1 gives getValueOf(0x05) and
        // USBCOM_2 gives getValueOf(0x06).
        header.setDeviceType(PowaMsgHeader.DeviceType.getValueOf(usbcomPort.getValue()));

        hasSequence = true;
    }

    @Override
    public void dataReceived(byte[] pData) {
        //Do nothing
    }
}
