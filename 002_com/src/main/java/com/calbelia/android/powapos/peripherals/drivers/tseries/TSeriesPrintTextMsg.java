package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.utils.TextUtils;

/**
 * class TSeriesPrintTextMsg
 * Purpose: abstraction for printer msg which prints text
 *          child class tailors specifically format of shift JIS
 * */
class TSeriesPrintTextMsg extends TSeriesPrintMsg
{
    public TSeriesPrintTextMsg(PowaDeviceConn connection, PrintEvent printEvent, String text_)
    {
        super(connection, printEvent);

        //=============================================
        //when output text through print command,
        //there`s always a line break at the end
        //=============================================
        String text = text_ + "\n";

        data = TextUtils.createShiftJIS(text);
        header.setDeviceType(PowaMsgHeader.DeviceType.PRINTER);

        // Print text is sequenced, so the reply is matched against the inward sequence counter.
        hasSequence = true;
    }
}
