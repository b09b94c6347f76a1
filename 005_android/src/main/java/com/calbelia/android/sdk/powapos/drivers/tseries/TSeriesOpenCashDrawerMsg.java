package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

/**
 * Used for opening the cash drawer for the T-Series
 */
class TSeriesOpenCashDrawerMsg extends PowaMsg {

    /**
     * Class Constructor
     *
     * @param driver The driver connection.
     */
    public TSeriesOpenCashDrawerMsg(PowaDeviceConn driver) {
        super(driver);

        data = new byte[1];
        data[0] = 0x00;

        header.setDeviceType(PowaMsgHeader.DeviceType.CASH_DRAWER);
        hasCallback = false;
    }

    /**
     * Unused.
     *
     * @param data  byte array of the data received from the POS device.
     */
    @Override
    public void onReceive(byte[] data) {}

    /**
     * Unused.
     */
    public void dataReceived(byte[] data) {}

}
