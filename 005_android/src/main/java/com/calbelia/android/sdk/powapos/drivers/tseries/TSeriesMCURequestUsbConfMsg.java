package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

/**
 * Requests the configuration of an MCU USB port. The reply holds the enabled flag, then the
 * vendor id and the product id of the device, high byte first.
 */
class TSeriesMCURequestUsbConfMsg extends PowaReqMsg {

    /**
     * Class Constructor
     *
     * @param driver   The driver connection.
     * @param receiver The Receiver functor callback.
     * @param port     The USB port.
     */
    public TSeriesMCURequestUsbConfMsg(PowaDeviceConn driver, Receiver receiver, PowaPOSEnums.PowaPort port) {
        super(driver, receiver);

        // Command 0x0A followed by the port's value, sent to the MCU device type.
        data = new byte[]{(byte) 0x0A, port.getValue()};

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    /**
     * Called when data has been received back from the POS device.
     *
     * @param data  The array of data that has been received back from the POS device.
     */
    public void dataReceived(byte[] data) {
        // Only the payload, without the header, is handed on.
        byte[] onlyData = getOnlyData(data);
        // An empty reply is not passed to the receiver.
        if (onlyData.length > 0) {
            notify(onlyData, getDataConverted(onlyData, ""));
        }
    }
}
