/*
 * Checks that six-digit UPC-E codes expand to twelve-digit UPC-A codes, and that a given check
 * digit is replaced by a computed one.
 */
package com.calbelia.android.sdk.powapos.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BarcodeUtilsTest {

    @Test
    public void expandsEachUpcEFormToUpcAWithItsCheckDigit() {
        // A final digit of 1 gives manufacturer 65100 and product 00432; the check digit over 0
        // 65100 00432 is 7.
        assertEquals("065100004327", BarcodeUtils.upcE2A("654321"));
        assertEquals("012300000451", BarcodeUtils.upcE2A("123453"));
        assertEquals("012340000053", BarcodeUtils.upcE2A("123454"));
        assertEquals("012345000058", BarcodeUtils.upcE2A("123455"));
        // number system and check digit given: the check digit is recomputed
        assertEquals("165100004324", BarcodeUtils.upcE2A("16543210"));
    }
}
