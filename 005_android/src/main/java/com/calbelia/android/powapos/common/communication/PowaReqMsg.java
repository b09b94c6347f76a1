/*
 * Request message whose reply needs no chunk or sequence handling. onReceive stops the timer and
 * hands the whole packet to dataReceived, which strips the header and passes the payload, together
 * with a text form of it, to the Receiver.
 */
package com.calbelia.android.powapos.common.communication;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;

public abstract class PowaReqMsg extends PowaMsg
{

    private static String TAG = "PowaReqMsg";

    public interface Receiver
    {

        void onReceive(PowaReqMsg msg, byte[] data, String dataConverted);
    }

    Receiver receiver;

    public PowaReqMsg(PowaDeviceConn connection, Receiver receiver)
    {
        super(connection);
        this.hasCallback = true;
        this.receiver = receiver;
    }

    /**
     * Does not call the base onReceive, so inward sequence counters are neither checked nor
     * advanced for these replies.
     */
    @Override
    public void onReceive(byte[] data)
    {
        this.stopTimeout();
        dataReceived(data);
    }

    @Override
    public void dataReceived(byte[] data)
    {
        try
        {
            new PowaMsgHeader(data);
            byte[] bytes = getOnlyData(data);
            notify(bytes, getDataConverted(bytes, ""));
        }
        catch (Exception ex)
        {

        }
    }

    protected void notify(byte[] data, String dataConverted)
    {
        if (receiver != null)
        {
            receiver.onReceive(this, data, dataConverted);
        }
    }

    protected String getDataConverted(byte[] bytes, String fs)
    {
        String result = "";
        for (int i = 0; i < bytes.length; i++)
        {
            // Each byte becomes one char with sign extension, so 0x41 gives 'A' but 0xFF gives
            // U+FFFF; fs is placed only between characters.
            result += (char) bytes[i];
            if (i < bytes.length - 1)
            {
                result += fs;
            }
        }
        return result;
    }
}
