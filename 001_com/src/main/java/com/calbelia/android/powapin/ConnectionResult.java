/*
 * Outcomes of a PED connection attempt, each paired with a byte code from 0 to 2.
 */
package com.calbelia.android.powapin;

public enum ConnectionResult {
    DISCONNECTED((byte)0),
    CONNECTED((byte)1),
    ERROR((byte)2);

    private byte value;

    ConnectionResult(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

}
