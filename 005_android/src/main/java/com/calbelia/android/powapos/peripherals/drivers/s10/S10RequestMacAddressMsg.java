/*
 * Builds a one-byte request labelled "macAddress" for the scanner MCU device type. Its reply
 * handler pulls the data out of the raw frame, converts it with an empty second argument, and
 * notifies with both forms.
 */
package com.calbelia.android.powapos.peripherals.drivers.s10;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

class S10RequestMacAddressMsg extends S10RequestLoadingMsg {

    public S10RequestMacAddressMsg(PowaDeviceConn conn, PowaReqMsg.Receiver receiver) {
        super(conn, receiver, "macAddress");
        // Assigning a fresh array discards any payload that the parent constructor had set up.
        this.data = new byte[1];
        this.data[0] = 25;
        header.setDeviceType(PowaMsgHeader.DeviceType.SCANNER_MCU);
    }

    @Override
    public void dataReceived(byte[] raw) {
        try {
            // the parsed header itself is not used
            new PowaMsgHeader(raw);
            byte[] data = getOnlyData(raw);
            String value = getDataConverted(data, "");
            notify(data, value);
        }
        catch (Exception e) {}
    }

}
