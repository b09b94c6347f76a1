/*
 * Result of PED initialisation, where COMPLETED maps to byte 0 and NOT_COMPLETED to 1.
 */
package com.calbelia.android.powapin;

public enum PEDInitResult {
    COMPLETED((byte)0),
    NOT_COMPLETED((byte)1);

    private byte value;

    PEDInitResult(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
