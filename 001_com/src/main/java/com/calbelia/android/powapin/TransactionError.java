/*
 * Transaction failure reasons, each paired with a byte code from 1 (PROCESS_NOT_ALLOWED) to 8
 * (DEVICE_CONNECTION_NOT_AVAILABLE).
 */
package com.calbelia.android.powapin;

public enum TransactionError {

    PROCESS_NOT_ALLOWED((byte)1),
    MESSAGE_FORMAT_ERROR((byte)2),
    CANCELLED_OR_DECLINED((byte)3),
    USER_TIMEOUT((byte)4),
    CARD_NOT_ACCEPTED((byte)5),
    SYSTEM_MALFUNCTION((byte)6),
    TIMEOUT((byte)7),
    DEVICE_CONNECTION_NOT_AVAILABLE((byte)8);

    private byte value;

    TransactionError (byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
