package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaCodePage;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the printer code page that can print a character, and its bytes in that page. The Java
 * charsets of the pages stand for the printer's code page tables.
 */
class TSeriesCodePageManager {

    /**
     * A character's code page and bytes. There are always two bytes: a character of a one-byte
     * page is followed by 0x00, which the printer ignores.
     */
    static class GetBytesReturn {
        PowaCodePage encode;
        byte[] bytes;
    }

    /**
     * Insertion order is the search order of getBytes, so Kanji, added last, is tried only after
     * every one-byte page.
     */
    private final Map<PowaCodePage, Charset> charsets = new LinkedHashMap<>();
    private Context context;
    private PowaCodePage lastCodePage = PowaCodePage.CP_USA;

    TSeriesCodePageManager(Context context) {
        this.context = context;
        add(PowaCodePage.CP_USA, "IBM437");
        add(PowaCodePage.CP_MULTILINGUAL, "IBM850");
        add(PowaCodePage.CP_WINDOWS_1252, "windows-1252");
        add(PowaCodePage.CP_PORTUGUESE, "IBM860");
        add(PowaCodePage.CP_CANADIAN_FRENCH, "IBM863");
        add(PowaCodePage.CP_NORDIC, "IBM865");
        add(PowaCodePage.CP_LATIN_2, "IBM852");
        add(PowaCodePage.CP_CYRILLIC, "IBM866");
        add(PowaCodePage.CP_KANJI, "Shift_JIS");
    }

    private void add(PowaCodePage codePage, String charsetName) {
        // A page whose charset the runtime lacks is left out, so getBytes never picks it and
        // getBytesQR falls back to CP_USA for it.
        if (Charset.isSupported(charsetName)) {
            charsets.put(codePage, Charset.forName(charsetName));
        }
    }

    /**
     * Returns the code page and bytes of the character: the page of the previous character if it
     * holds it, else the first one-byte page that does, else Kanji; '?' when no page has it.
     */
    GetBytesReturn getBytes(char character) {
        GetBytesReturn result = new GetBytesReturn();
        String text = String.valueOf(character);
        PowaCodePage found = null;

        // Kanji is never kept as the previous page, so after a kanji the next character goes back
        // to the first one-byte page that holds it.
        if (!lastCodePage.equals(PowaCodePage.CP_KANJI) && canEncode(lastCodePage, character)) {
            found = lastCodePage;
        }
        for (PowaCodePage codePage : charsets.keySet()) {
            // The loop keeps the first match; later pages never replace it.
            if (found == null && canEncode(codePage, character)) {
                found = codePage;
            }
        }
        if (found == null) {
            found = PowaCodePage.CP_USA;
            text = "?";
        }

        byte[] encoded = text.getBytes(charsets.get(found));
        result.encode = found;
        // A one-byte page gives one byte, padded with 0x00; a two-byte Shift_JIS character fills
        // both bytes.
        result.bytes = new byte[]{encoded[0], encoded.length > 1 ? encoded[1] : 0x00};
        lastCodePage = found;
        return result;
    }

    /**
     * Returns the one byte of the character in the given page, or '?' when the page lacks it.
     */
    byte getBytesQR(char character, PowaCodePage codePage) {
        Charset charset = charsets.get(codePage);
        if (charset == null) {
            charset = charsets.get(PowaCodePage.CP_USA);
        }
        if (!charset.newEncoder().canEncode(character)) {
            return '?';
        }
        return String.valueOf(character).getBytes(charset)[0];
    }

    private boolean canEncode(PowaCodePage codePage, char character) {
        Charset charset = charsets.get(codePage);
        return charset != null && charset.newEncoder().canEncode(character);
    }
}
