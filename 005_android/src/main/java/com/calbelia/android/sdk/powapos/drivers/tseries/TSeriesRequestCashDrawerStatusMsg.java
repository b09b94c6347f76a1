package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

/**
 * Request Cash Drawer Status Class
 * Used for requesting the cash drawer status on T-Series Tablets
 *
 */
class TSeriesRequestCashDrawerStatusMsg extends PowaReqMsg {

    /**
     * Class Constructor
     *
     * @param driver   The driver connection.
     * @param receiver The Receiver functor callback.
     */
    public TSeriesRequestCashDrawerStatusMsg(PowaDeviceConn driver, Receiver receiver) {
        super(driver, receiver);

        data = new byte[1];
        data[0] = 0x01;

        header.setDeviceType(PowaMsgHeader.DeviceType.CASH_DRAWER);
    }

    /**
     * Called when data has been received back from the POS device.
     *
     * @param data  The array of data that has been received back from the POS device.
     */
    public void dataReceived(byte[] data) {
        try {
            byte statusByte = data[PowaMsgHeader.HEADER_LENGTH];
            PowaPOSEnums.CashDrawerStatus status = PowaPOSEnums.CashDrawerStatus.valueOf(statusByte);

            PowaPOSCallbackIntMgr.getInstance().onCashDrawerStatus(status);
            notify(data, getDataConverted(data, ""));
        } catch (Exception e) {
            // Do nothing
        }
    }

}
