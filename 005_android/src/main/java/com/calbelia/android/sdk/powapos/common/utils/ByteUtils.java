package com.calbelia.android.sdk.powapos.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte array helpers.
 */
public class ByteUtils {

    /**
     * Returns the bytes as upper-case hex pairs separated by spaces, e.g. "05 00 00 01 0A".
     */
    public static String byteArrayToHexStringPretty(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            // Masking with 0xFF keeps a negative byte to two digits, so -1 prints as FF.
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Reads the stream to its end.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // The stream is read until it returns -1 and is not closed here; the caller still owns it.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Returns the value in packed BCD: one byte for 0 to 99, else two bytes, high byte first
     * (1234 gives 0x12, 0x34).
     */
    public static byte[] intToBCDArray(int value) {
        if (value < 100) {
            return new byte[]{toBCD(value)};
        }
        // Only the lowest four decimal digits survive, so 12345 gives 0x23, 0x45.
        return new byte[]{toBCD(value / 100 % 100), toBCD(value % 100)};
    }

    private static byte toBCD(int value) {
        // Expects 0 to 99: tens go in the high nibble and units in the low one, so 42 becomes
        // 0x42.
        return (byte) ((value / 10) << 4 | (value % 10));
    }
}
