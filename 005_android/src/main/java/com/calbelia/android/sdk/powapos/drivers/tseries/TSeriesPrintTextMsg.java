package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.utils.ArrayUtils;

/**
 * Class used for printing text for the T-Series.
 *
 * The text passed into the contructor will be created as byte[] and that will
 * then be sent to the POS device for printing.
 *
 */
public class TSeriesPrintTextMsg extends TSeriesPrintMsg {

    /**
     * Constructor - Delay in sending message by number of ms.
     *
     * @param driver     The driver connection.
     * @param printEvent Callback for printing events.
     * @param text       Text to print.
     * @param delay      Delay in number of milliseconds.
     */
    public TSeriesPrintTextMsg(PowaDeviceConn driver, PrintEvent printEvent, String text, int delay) {
        super(driver, printEvent);

        try {
            this.data = ArrayUtils.concatAll(new byte[]{}, new byte[][]{text.getBytes(), {0x1c, 0x72, 0x31}});
        } catch (Exception ex) {
            this.data = new byte[]{};
        }

        header.setDeviceType(PowaMsgHeader.DeviceType.PRINTER);
        hasSequence = true;
        setDelay(delay);
    }

}
