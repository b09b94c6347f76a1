package com.calbelia.android.powapos.common.communication;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;

/**
 * A general request from the middleware to the device. This can be a settings, request data from the connected device or a
 * request action to the device.
 */
public abstract class PowaReqMsg extends PowaMsg {
    /**
     * The receiver which is called when the response to the request has been received.
     */
    public interface Receiver {
        public void onReceive(PowaReqMsg message, byte[] data, Object result);
    }

    Receiver receiver;

    /**
     * The default tag for logging prefix for the classname.
     */
    private static String TAG = "PowaReqMsg";

    /**
     * Constructs this message with the specific callback and connection.
     * @param connection
     * @param receiver
     */
    public PowaReqMsg(PowaDeviceConn connection, Receiver receiver) {
        super(connection);

        hasCallback = true;
        this.receiver = receiver;
    }

    public void onReceive(byte[] data) {
        // The header length is not checked here, unlike PowaMsg.onReceive, and the inbound
        // sequence is not advanced.
        stopTimeout();
        dataReceived(data);
    }

    public void dataReceived(byte[] data) {
        try {
            byte[] onlyData = getOnlyData(data);
            // Each byte becomes one char, so values above 127 turn into chars above U+FF80 through
            // sign extension.
            notify(onlyData, getDataConverted(onlyData, ""));
        }catch(Exception e) {

        }
    }

    protected void notify(byte[] dataReceived, Object data) {
        if(receiver != null) {
            receiver.onReceive(this, dataReceived, data);
        }

    }

    protected String getDataConverted(byte[] data, String seperator) {
        String datagram = "";

        for (int b = 0; b < data.length; b++) {
            char c = (char) data[b];
            datagram += c;
            if (b < data.length-1)
                datagram += seperator;
        }

        return datagram;
    }
}
