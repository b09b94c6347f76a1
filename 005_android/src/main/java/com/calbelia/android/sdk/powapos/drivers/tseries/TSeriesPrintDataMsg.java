package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.utils.ArrayUtils;

/**
 * Class used for printing data for the T-Series.
 *
 * It is similar to the TSeriesPrintTextMsg except it uses the raw data memory stream (byte array)
 * as an input rather than reading text.
 *
 */
class TSeriesPrintDataMsg extends  TSeriesPrintMsg {

    /**
     * Constructor - No delay in sending the message.
     *
     * @param driver     The driver connection.
     * @param printEvent Callback for printing events.
     * @param data       Byte array to print.
     */
    public TSeriesPrintDataMsg(PowaDeviceConn driver, PrintEvent printEvent, byte[] data) {
        this(driver, printEvent, data, 0);
    }

    /**
     * Constructor - Delay in sending message by number of ms.
     *
     * @param driver     The driver connection.
     * @param printEvent Callback for printing events.
     * @param data       Byte array of the data to print.
     * @param delay      Delay in number of milliseconds.
     */
    public TSeriesPrintDataMsg(PowaDeviceConn driver, PrintEvent printEvent, byte[] data, int delay) {
        super(driver, printEvent);

        this.data = ArrayUtils.concatAll(new byte[]{}, new byte[][]{data, {0x1c, 0x72, 0x31}});

        header.setDeviceType(PowaMsgHeader.DeviceType.PRINTER);
        hasSequence = true;
        setDelay(delay);
    }

}
