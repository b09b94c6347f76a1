/*
 * Checks how the code page manager picks a page and bytes for each character. ASCII comes back in
 * the USA page as two bytes, Kanji as a two-byte pair, and Cyrillic switches to its own page. The
 * QR variant returns one byte for a page it is given.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaCodePage;

import org.junit.Test;

public class TSeriesCodePageManagerTest {

    @Test
    public void encodesPlainAndKanjiCharactersInTheirCodePages() {
        // The manager remembers the page it last chose, so the results below depend on the order
        // of the calls.
        TSeriesCodePageManager manager = new TSeriesCodePageManager(null);

        TSeriesCodePageManager.GetBytesReturn plain = manager.getBytes('A');
        assertEquals(PowaCodePage.CP_USA, plain.encode);
        assertArrayEquals(new byte[]{0x41, 0x00}, plain.bytes);

        TSeriesCodePageManager.GetBytesReturn kanji = manager.getBytes('\u65E5');
        assertEquals(PowaCodePage.CP_KANJI, kanji.encode);
        assertArrayEquals(new byte[]{(byte) 0x93, (byte) 0xFA}, kanji.bytes);

        // a plain character after Kanji goes back to a one-byte page
        assertEquals(PowaCodePage.CP_USA, manager.getBytes('e').encode);
        TSeriesCodePageManager.GetBytesReturn cyrillic = manager.getBytes('\u0416');
        assertEquals(PowaCodePage.CP_CYRILLIC, cyrillic.encode);
        assertEquals((byte) 0x86, cyrillic.bytes[0]);
        // the page in use is kept while it holds the character
        assertEquals(PowaCodePage.CP_CYRILLIC, manager.getBytes('A').encode);

        // The QR form returns a single byte, and '?' when the given page cannot hold the
        // character.
        assertEquals((byte) 0x82, manager.getBytesQR('\u00E9', PowaCodePage.CP_DEFAULT));
        assertEquals((byte) '?', manager.getBytesQR('\u65E5', PowaCodePage.CP_USA));
    }
}
