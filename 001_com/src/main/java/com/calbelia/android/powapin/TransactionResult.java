/*
 * Final transaction outcomes, each holding a byte code from 0 to 6 and a byte array returned by
 * getResult().
 */
package com.calbelia.android.powapin;

public enum TransactionResult {

    /**
     * Only APPROVED carries a non-empty array of two zero bytes; every other constant holds an
     * empty array.
     */
    APPROVED(new byte[] {(byte)0x00, (byte)0x00}, (byte) 0x00),
    CARD_DECLINED(new byte[] {}, (byte) 0x01),
    COSTUMER_CANCELLED(new byte[] {}, (byte) 0x02),
    MALFUNCTION(new byte[] {}, (byte) 0x03),
    DECLINED(new byte[] {}, (byte) 0x04),
    AUTHORISATION_TIMEOUT(new byte[] {}, (byte) 0x05),
    UNABLE_TO_COMPLETE(new byte[] {}, (byte) 0x06);

    private final byte[] result;
    private final byte value;

    TransactionResult(byte[] result, byte value) {
        this.result = result;
        this.value = value;
    }

    /**
     * Scans values() for a matching byte code; any code outside 0 to 6 returns null.
     */
    public static TransactionResult getResult(byte value) {
        for (TransactionResult r : values()) {
            if (r.value == value) {
                return r;
            }
        }
        return null;
    }

    /**
     * Returns the constant's own array, so a change a caller makes to it is seen by every later
     * caller.
     */
    public byte[] getResult() {
        return result;
    }
}
