package com.calbelia.android.powapos.common.utils;

/**
 * Byte array helpers shared by the TLV parsers, the scanners and the printers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Copies length bytes of data starting at offset into a new array.
     */
    public static byte[] subArray(byte[] data, int offset, int length) {
        // new byte[length] throws NegativeArraySizeException for a negative length.
        // System.arraycopy throws IndexOutOfBoundsException if offset plus length runs past data.
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    /**
     * Returns a new array holding first followed by each of rest, in order.
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        // The total size is summed first so each part is copied exactly once. A null part throws
        // NullPointerException here.
        int total = first.length;
        for (byte[] array : rest) {
            total += array.length;
        }
        byte[] result = new byte[total];
        System.arraycopy(first, 0, result, 0, first.length);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
