package com.calbelia.android.powapos.common.communication;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;

/**
 * The default message for sending acknowledgements. It will be called when an acknowledgement is received.
 */
public class PowaAckMsg extends PowaMsg {
    /**
     * The default tag for logging prefix for the classname.
     */
    private static String TAG = "PowaAckMsg";

    /**
     * Default constructor that sets the type to an acknowledgement
     * @param connection
     * @param devicetype
     */
    public PowaAckMsg(PowaDeviceConn connection, PowaMsgHeader.DeviceType devicetype) {
        super(connection);
        // Acknowledgements expect no reply, so sendChunk clears isSending after the single chunk.
        hasCallback = false;
        header.setDeviceType(devicetype);
        header.setMessageType(PowaMsgHeader.MessageType.ACKNOWLEDGEMENT);
    }

    /**
     * This will do nothing
     * @param data
     */
    @Override
    public void dataReceived(byte[] data) {

    }

    /**
     * This does nothing
     * @param data
     */
    @Override
    public void onReceive(byte[] data) { }



}
