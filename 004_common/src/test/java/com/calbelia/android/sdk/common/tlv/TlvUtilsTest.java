/*
 * Checks that TlvUtils.getTlv finds an entry by its tag across the short, 0x81 and 0x82 length
 * forms. It also checks that cut-off or malformed input, such as a length byte
 * PowaTlvLength.decodeLength does not accept, yields null.
 */
package com.calbelia.android.sdk.common.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TlvUtilsTest {

    @Test
    public void decodesOneTwoAndThreeByteLengths() {
        // The buffer is 512 bytes, filled exactly: tag 5A with two value bytes, then tag 9F 02
        // with 200 bytes after 81 C8, then tag 50 with 300 bytes after 82 01 2C.
        byte[] data = new byte[4 + 4 + 200 + 4 + 300];
        data[0] = 0x5A; data[1] = 0x02; data[2] = 1; data[3] = 2;
        data[4] = (byte) 0x9F; data[5] = 0x02;
        data[6] = (byte) 0x81; data[7] = (byte) 200;
        int third = 8 + 200;
        // 01 2C read high byte first is 300, so this value spans bytes 212 to 511.
        data[third] = 0x50; data[third + 1] = (byte) 0x82; data[third + 2] = 0x01; data[third + 3] = 0x2C;
        data[third + 4] = 0x7F;

        assertArrayEquals(new byte[]{1, 2}, TlvUtils.getTlv(new byte[]{0x5A}, data).getData());
        assertEquals(200, TlvUtils.getTlv(new byte[]{(byte) 0x9F, 0x02}, data).getLen().getValue());
        PowaTlv last = TlvUtils.getTlv(new byte[]{0x50}, data);
        assertEquals(300, last.getLen().getValue());
        assertEquals(0x7F, last.getData()[0]);
    }

    @Test
    public void truncatedOrInvalidInputGivesNull() {
        // value shorter than its length
        assertNull(TlvUtils.getTlv(new byte[]{0x5A}, new byte[]{0x5A, 0x05, 1, 2}));
        // two-byte tag cut after its first byte
        assertNull(TlvUtils.getTlv(new byte[]{(byte) 0x9F, 0x02}, new byte[]{(byte) 0x9F}));
        // 0x82 length form missing its second byte
        assertNull(TlvUtils.getTlv(new byte[]{0x50}, new byte[]{0x50, (byte) 0x82, 0x01}));
        // a length byte of 0x80 and above other than 0x81/0x82
        assertNull(PowaTlvLength.decodeLength(new byte[]{(byte) 0x90}, 0));
    }
}
