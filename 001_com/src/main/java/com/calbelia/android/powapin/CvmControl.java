package com.calbelia.android.powapin;

/**
 * Cardholder verification method sent to the PowaPIN with a transaction (tag DF4F).
 */
public enum CvmControl {

    DO_NOT_OVERWRITE((byte) 0),
    FORCE_PIN((byte) 1),
    FORCE_SIGNATURE((byte) 2);

    /**
     * This byte is what the PowaPIN receives, so the numbers must not change.
     */
    private final byte value;

    CvmControl(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
