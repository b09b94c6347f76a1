package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;

/**
 * class TSeriesPrintMsg
 * Purpose: abstraction for printer msg which prints
 *          child class tailors for many types of print type
 * */
abstract class TSeriesPrintMsg extends PowaMsg
{
    protected PrintEvent printEvent;
    public TSeriesPrintMsg(PowaDeviceConn connection, PrintEvent printEvent_)
    {
        super(connection);
        printEvent = printEvent_;
    }

    public interface PrintEvent{ void onEnded(); }

    /**
     * Any reply to a print message counts as the end of that job; printEvent must be non-null or
     * this throws.
     */
    @Override
    public void dataReceived(byte[] data)
    {
        printEvent.onEnded();
    }
}
