package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

/**
 * Resets the sequence number of messages to the POS device.
 */
class TSeriesResetSequenceMsg extends PowaMsg {

    /**
     * Class Constructor
     *
     * @param driver    The driver connection.
     */
    public TSeriesResetSequenceMsg(PowaDeviceConn driver) {
        super(driver);

        data = new byte[1];
        data[0] = (byte)0x04;

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
        hasCallback = false;
        hasSequence = false;
    }

    /**
     * Unused.
     *
     * @param data  byte array of the data received from the POS device.
     */
    @Override
    public void onReceive(byte[] data) {
        // Do nothing here.
    }
    
    /**
     * Called when data has been received back from the POS device.
     *
     * @param data  The array of data that has been received back from the POS device.
     */
    public void dataReceived(byte[] data) {
        // Do nothing here.
    }

}
