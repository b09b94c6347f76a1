package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

/**
 * Cash drawer commands of the T-Series; the status reply is reported by
 * TSeriesRequestCashDrawerStatusMsg.
 */
class TSeriesCashDrawer {

    private PowaDeviceConn connection;
    private Context context;
    private PowaMsg currentMessage;
    private PowaReqMsg.Receiver messageReceiver;

    public TSeriesCashDrawer(PowaDeviceConn connection, Context context, PowaReqMsg.Receiver messageReceiver) {
        this.connection = connection;
        this.context = context;
        this.messageReceiver = messageReceiver;
    }

    public void openCashDrawer() {
        //ignore the command while a message is still being sent
        if (currentMessage != null && currentMessage.isSending()) return;

        currentMessage = new TSeriesOpenCashDrawerMsg(connection);
        currentMessage.send();
    }

    public void requestCashDrawerStatus() {
        //ignore the command while a message is still being sent
        if (currentMessage != null && currentMessage.isSending()) return;

        // Only the status request is given the receiver; opening the drawer reports nothing back.
        currentMessage = new TSeriesRequestCashDrawerStatusMsg(connection, messageReceiver);
        currentMessage.send();
    }

    /**
     * Hands a cash drawer frame to the last message sent.
     */
    public void onReceive(byte[] data) {
        // Frames that arrive before any command, or after dispose, are ignored.
        if (currentMessage != null) currentMessage.onReceive(data);
    }

    public void dispose() {
        if (currentMessage != null) currentMessage.reset();
        currentMessage = null;
    }
}
