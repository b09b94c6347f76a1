package com.calbelia.android.powapin.internal.protocol;

import com.calbelia.android.sdk.common.tlv.PowaTlvLength;

import com.calbelia.android.powapin.ServerConnectionError;

/**
 * Response codes based on the POWA specification.
 */
public class ResponseCode {

    /**
     * Indicate command processed successfully
     */
    public static final ResponseCode COMMAND_PROCESSED_SUCCESSFULLY = new ResponseCode((byte) 0x90, (byte) 0x00);
    /**
     * General error due to failure verification of signature received in message from the host.
     */
    public static final ResponseCode SIGNATURE_VERIFICATION_ERROR = new ResponseCode((byte) 0x90, (byte) 0x01);
    /**
     * Transaction cancelled, code 63 00.
     */
    public static final ResponseCode TRANSACTION_CANCELLED = new ResponseCode((byte) 0x63, (byte) 0x00);
    /**
     * General error when a software update is required.
     * <p>
     * 0x63-xx: Errors from Mobile Application
     * 63 – Response code prefix
     * 00 – Transaction cancelled
     * 01 – Software update required
     * 02 – Network connection is not available
     * 03 – Host connection is not available
     * 04 – Connection time out
     * 06 – Process not allowed based on the current state
     * 07 – Message format error
     * 08 – Recovery record exist
     * 09 – Update data required
     */
    public static final ResponseCode SOFTWARE_UPDATE_REQUIRED = new ResponseCode((byte) 0x63, (byte) 0x01);
    public static final ResponseCode NETWORK_CONNECTION_NOT_AVAILABLE = new ResponseCode((byte) 0x63, (byte) 0x02);
    public static final ResponseCode HOST_CONNECTION_NOT_AVAILABLE = new ResponseCode((byte) 0x63, (byte) 0x03);
    public static final ResponseCode CONNECTION_TIME_OUT = new ResponseCode((byte) 0x63, (byte) 0x04);
    public static final ResponseCode PROCESS_NOT_ALLOWED = new ResponseCode((byte) 0x63, (byte) 0x06);
    public static final ResponseCode MESSAGE_FORMAT_ERROR = new ResponseCode((byte) 0x63, (byte) 0x07);
    public static final ResponseCode RECOVERY_RECORD_EXIST = new ResponseCode((byte) 0x63, (byte) 0x08);
    public static final ResponseCode UPDATE_DATA_REQUIRED = new ResponseCode((byte) 0x63, (byte) 0x09);

    /**
     * Represents no response code.
     */
    private static final ResponseCode EMPTY = new ResponseCode((byte) 0xff, (byte) 0xff);

    private final byte status;
    private final byte qualifier;

    /**
     * Creates a response code.
     *
     * @param status    Status byte.
     * @param qualifier Qualifier byte.
     */
    public ResponseCode(byte status, byte qualifier) {
        this.status = status;
        this.qualifier = qualifier;
    }

    /**
     * Maps a server connection error to the response code sent to the POWA reader.
     *
     * @param serverConnectionError The server connection error.
     * @return The matching response code, or an empty code if there is no match.
     */
    public static ResponseCode fromServerConnectionError(ServerConnectionError serverConnectionError) {

        if (ServerConnectionError.CONNECTION_TIMEOUT == serverConnectionError) {
            return CONNECTION_TIME_OUT;

        } else if (ServerConnectionError.HOST_CONNECTION_NOT_AVAILABLE == serverConnectionError) {
            return HOST_CONNECTION_NOT_AVAILABLE;

        } else if (ServerConnectionError.MESSAGE_FORMAT == serverConnectionError) {
            return MESSAGE_FORMAT_ERROR;

        } else if (ServerConnectionError.NETWORK_CONNECTION_NOT_AVAILABLE == serverConnectionError) {
            return NETWORK_CONNECTION_NOT_AVAILABLE;
        }

        // A null or unmapped error gives EMPTY (FF FF), whose getData() is an empty array.
        return EMPTY;
    }

    /**
     * Generates a comparison response of the Response APDO to this class.
     *
     * @param responseApdu Response APDO to compare to this class.
     * @return A boolean indicating if the Response APDO is the same as this class.
     */
    public boolean isEqual(ResponseApdu responseApdu) {
        // Compares the two bytes directly. A null argument throws NullPointerException.
        return (responseApdu.getStatus() == this.status && responseApdu.getQualifier() == this.qualifier);
    }

    /**
     * Generate a formated message structure for the specific response code based on the setting send by the application.
     *
     * @return Response code in message structure format.
     */
    public Message toMessage() {

        Rfu rfu = Rfu.newInstance();
        Pcb pcb = Pcb.newInstance(false, false, false);

        // The payload is exactly the two code bytes, so the length is 2.
        byte[] msg = new byte[]{this.status, this.qualifier};
        PowaTlvLength len = PowaTlvLength.newInstance(msg.length);

        MessageHeader messageHeader = MessageHeader.newInstance(rfu, pcb, len);

        return Message.buildMessage(messageHeader, msg);
    }

    /**
     * Changes the response code to a non-empty value
     * @return data field representing the code, else nothing.
     */
    public byte[] getData() {

        byte[] result;

        // Any code equal to FF FF, not only EMPTY, yields an empty array.
        if (status == (byte)0xff && qualifier == (byte)0xff) {
            result = new byte[0];
        } else {
            result = new byte[]{this.status, this.qualifier};
        }

        return result;
    }
}
