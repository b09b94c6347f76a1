package com.calbelia.android.powapin.internal.eft;

/**
 * Transaction operation sent to the PowaPIN when an operation starts (tag DF18).
 */
public enum OperationType {

    READ_CARD((byte) 0),
    SALE((byte) 1),
    REFUND((byte) 2),
    CANCELLATION((byte) 3);

    /**
     * Sent as this byte under tag DF18, so the numbers must not change.
     */
    private final byte value;

    OperationType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
