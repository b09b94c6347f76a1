package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

/**
 * Class to construct the Print Image message for T Series devices
 */
class TSeriesPrintImageMsg extends TSeriesPrintMsg {

    /**
     * Constructor
     *
     * @param devConnection  The PowaDeviceConn object used in communication with the accessory
     * @param printEvent The print event of this message
     * @param data           The image data array to print
     */
    public TSeriesPrintImageMsg(PowaDeviceConn devConnection, PrintEvent printEvent, byte[] data) {
        // The base constructor runs first, so the header and fields it sets up exist before this
        // constructor overrides them.
        super(devConnection, printEvent);
        // The array is stored as given, so later changes by the caller reach this message.
        this.data = data;
        header.setDeviceType(PowaMsgHeader.DeviceType.PRINTER);
        hasSequence = true;
        // Set after super so it replaces any default delay from the parent.
        delay = 6;
    }
}
