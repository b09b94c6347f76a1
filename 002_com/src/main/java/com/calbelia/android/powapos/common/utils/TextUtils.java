package com.calbelia.android.powapos.common.utils;

import java.nio.charset.Charset;

/**
 * Text helpers for the printers.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Encodes text in Shift JIS, the character set the printers take for Japanese text.
     */
    public static byte[] createShiftJIS(String text) {
        // Characters Shift JIS cannot encode are replaced rather than rejected.
        return text.getBytes(Charset.forName("Shift_JIS"));
    }

    /**
     * True when text holds only the digits 0 to 9.
     */
    public static boolean hasOnlyNumbers(String text) {
        // matches() must cover the whole string, and * allows zero digits, so an empty text
        // returns true.
        return text.matches("[0-9]*");
    }
}
