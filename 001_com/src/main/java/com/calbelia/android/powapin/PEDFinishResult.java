/*
 * Outcomes reported when a PED firmware update finishes, each paired with a byte code from 0
 * (SUCCESSFUL) to 4 (DEVICE_DISCONNECTED).
 */
package com.calbelia.android.powapin;

public enum PEDFinishResult {

    SUCCESSFUL((byte)0),
    CHECKSUM_FAILED((byte)1),
    TIMEOUT((byte)2),
    UPDATE_NOT_COMPLETED((byte)3),
    DEVICE_DISCONNECTED((byte)4);

    private byte value;

    PEDFinishResult(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
