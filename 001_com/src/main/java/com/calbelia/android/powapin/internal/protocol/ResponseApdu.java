package com.calbelia.android.powapin.internal.protocol;

/**
 * Response APDU holding the status and qualifier bytes taken from the end of a message payload.
 */
public class ResponseApdu extends Apdu {

    private byte status;

    private byte qualifier;

    private ResponseApdu(Message msg) {

        byte[] apduData = msg.getApdu();

        // With fewer than 2 bytes, status and qualifier both stay 0.
        if (apduData.length >= 2) {
            status = apduData[apduData.length - 2];
            qualifier = apduData[apduData.length - 1];
        }
    }

    public static ResponseApdu newInstance(Message msg) {

        return new ResponseApdu(msg);
    }

    public byte getStatus() {
        return status;
    }

    public byte getQualifier() {
        return qualifier;
    }
}
