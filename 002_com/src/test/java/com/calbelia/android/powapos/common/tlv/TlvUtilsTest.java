/*
 * Checks that TlvUtils.getTlv finds items by tag in a flat TLV string mixing one- and two-byte
 * tags with one-, two- and three-byte lengths, and gives null for absent tags.
 */
package com.calbelia.android.powapos.common.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TlvUtilsTest {

    /**
     * Bytes 0, 1, 2 and on, so a misread offset changes the returned data.
     */
    private static byte[] value(int length) {
        byte[] v = new byte[length];
        for (int i = 0; i < length; i++) v[i] = (byte) i;
        return v;
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void findsItemsWithOneTwoAndThreeByteLengthsAndTwoByteTags() {
        // Tag 5A takes a short length of 3; 9F02 has 0x81 then one length byte, 200; DF01 has 0x82
        // then two length bytes, 0x012C or 300.
        byte[] data = concat(
                new byte[]{0x5A, 0x03}, value(3),
                new byte[]{(byte) 0x9F, 0x02, (byte) 0x81, (byte) 200}, value(200),
                new byte[]{(byte) 0xDF, 0x01, (byte) 0x82, 0x01, 0x2C}, value(300));

        PowaTlv one = TlvUtils.getTlv(new byte[]{0x5A}, data);
        assertArrayEquals(value(3), one.getData());
        // Counts the length bytes themselves: 1 for the short form, and 2 and 3 for the 0x81 and
        // 0x82 forms below.
        assertEquals(1, one.getLen().getNumOfBytesToEncodedLength());

        PowaTlv two = TlvUtils.getTlv(new byte[]{(byte) 0x9F, 0x02}, data);
        assertEquals(200, two.getLen().getValue());
        assertEquals(2, two.getLen().getNumOfBytesToEncodedLength());
        assertArrayEquals(value(200), two.getData());

        PowaTlv three = TlvUtils.getTlv(new byte[]{(byte) 0xDF, 0x01}, data);
        assertEquals(300, three.getLen().getValue());
        assertEquals(3, three.getLen().getNumOfBytesToEncodedLength());
        assertArrayEquals(value(300), three.getData());

        // 0x50 appears nowhere, so the search walks all three items and returns null.
        assertNull(TlvUtils.getTlv(new byte[]{0x50}, data));
    }

    @Test
    public void anAbsentTagIsNullWhenTheDataEndsInALoneTagOrPadding() {
        // After the one 5A item a lone trailing byte, 0x00 here and 0xFF next, has no length after
        // it, and the search still ends in null.
        assertNull(TlvUtils.getTlv(new byte[]{0x50}, new byte[]{0x5A, 0x01, 0x07, 0x00}));
        assertNull(TlvUtils.getTlv(new byte[]{0x50}, new byte[]{0x5A, 0x01, 0x07, (byte) 0xFF}));
    }
}
