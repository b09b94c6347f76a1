package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaCashDrawer;

/**class TSeriesCashDrawer
 * Purpose: command and API class for Cash Drawer
 * */

class TSeriesCashDrawer implements PowaCashDrawer
{
    PowaDeviceConn connection;
    PowaMsg currentMessage;
    PowaReqMsg.Receiver messageReceiver;

    /**
     * Connect, disconnect and isConnected are no-ops here; the connection passed in is shared by
     * every message this drawer creates.
     */
    public TSeriesCashDrawer(PowaDeviceConn connection, PowaReqMsg.Receiver messageReceiver)
    {
        this.connection = connection;
        this.messageReceiver = messageReceiver;
    }

    public void disconnect() {}
    public boolean isConnected(){ return true; }
    public void connect(){}

    /**
     * to open cash drawer
     */
    public void openCashDrawer()
    {
        //ignore the command while a message is still being sent
        if(currentMessage != null && currentMessage.isSending()) return;

        // A new message replaces the previous one, so replies are routed only to the latest
        // request.
        currentMessage = new TSeriesOpenCashDrawerMsg(connection);
        currentMessage.send();
    }

    /**
     *  to request information of MCU drawer status
     */
    public void requestCashDrawerStatus()
    {
        //ignore the command while a message is still being sent
        if(currentMessage != null && currentMessage.isSending()) return;

        currentMessage = new TSeriesRequestCashDrawerStatusMsg(connection, messageReceiver);
        currentMessage.send();
    }

    /**
     * Handle received data from inward pipeline
     */
    public void onReceive(byte[] data)
    {
        // Replies arriving before any command has been sent are dropped.
        if(currentMessage != null) currentMessage.onReceive(data);
    }
}
