/*
 * Server connection failures with byte codes 1 to 4, plus a lookup from an int code back to its
 * constant.
 */
package com.calbelia.android.powapin;

public enum ServerConnectionError {
    NETWORK_CONNECTION_NOT_AVAILABLE((byte)1),
    HOST_CONNECTION_NOT_AVAILABLE((byte)2),
    CONNECTION_TIMEOUT((byte)3),
    MESSAGE_FORMAT((byte)4);

    private byte value;

    ServerConnectionError(byte value) {
        this.value = value;
    }

    /**
     * Scans all constants, widening each byte code to int; an unmatched code such as 0 or 5
     * returns null.
     */
    public static ServerConnectionError getServerConnectionError(int value) {
        for (ServerConnectionError r : values()) {

            if (r.getValue() == value) {
                return r;
            }
        }
        return null;
    }

    public byte getValue() {
        return value;
    }
}
