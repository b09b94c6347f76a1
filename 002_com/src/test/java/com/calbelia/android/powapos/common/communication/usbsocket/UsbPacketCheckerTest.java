/*
 * Feeds UsbPacketChecker raw USB chunks and checks that it cuts them into whole packets by their
 * leading length, whether a packet is split over chunks, several share one chunk, or the length
 * itself is split.
 */
package com.calbelia.android.powapos.common.communication.usbsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbPacketCheckerTest {

    /**
     * Each packet starts with its total length, low byte first: 0x07 0x00 is 7 and 0x06 0x00 is 6,
     * each array's own size.
     */
    private final byte[] first = {0x07, 0x00, 0x00, 0x00, 0x01, 0x0A, 0x0B};
    private final byte[] second = {0x06, 0x00, 0x01, 0x00, 0x02, 0x0C};

    @Test
    public void reframesSplitChunksIntoOnePacket() {
        UsbPacketChecker checker = new UsbPacketChecker();
        checker.insert(new byte[]{0x07}, 1);
        assertTrue(checker.isEmpty());
        // The length, 7, is known now, but only 4 of its 7 bytes have come, so nothing is popped
        // yet.
        checker.insert(new byte[]{0x00, 0x00, 0x00}, 3);
        assertTrue(checker.isEmpty());
        checker.insert(new byte[]{0x01, 0x0A, 0x0B}, 3);
        assertArrayEquals(first, checker.pop());
        assertTrue(checker.isEmpty());
    }

    @Test
    public void splitsMergedChunksAndDropsInvalidLengths() {
        UsbPacketChecker checker = new UsbPacketChecker();
        byte[] merged = new byte[first.length + second.length + 2];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        // the last two bytes start a third packet of 5 bytes
        merged[merged.length - 2] = 0x05;
        // Two whole packets come out of one chunk; the trailing 0x05 0x00 is held as the start of
        // a third.
        checker.insert(merged, merged.length);
        assertArrayEquals(first, checker.pop());
        assertArrayEquals(second, checker.pop());
        assertTrue(checker.isEmpty());
        checker.insert(new byte[]{0x00, 0x00, 0x03}, 3);
        assertArrayEquals(new byte[]{0x05, 0x00, 0x00, 0x00, 0x03}, checker.pop());

        // Low byte 0x00 and high byte 0x02 make 512, so the checker drops the bytes and holds no
        // packet.
        checker.insert(new byte[]{0x00, 0x02, 0x00}, 3); // a length of 512 is over the maximum
        assertTrue(checker.isEmpty());
    }

    @Test
    public void keepsA256BytePacketWhoseFirstLengthByteArrivesAlone() {
        UsbPacketChecker checker = new UsbPacketChecker();
        // The sixth byte, 0x00, is the low length byte of the next packet; rest[0] supplies the
        // high byte 0x01, giving 256, which the 255 bytes of rest complete.
        checker.insert(new byte[]{0x05, 0x00, 0x00, 0x00, 0x01, 0x00}, 6);
        byte[] rest = new byte[255];
        rest[0] = 0x01;
        checker.insert(rest, rest.length);
        assertArrayEquals(new byte[]{0x05, 0x00, 0x00, 0x00, 0x01}, checker.pop());
        assertEquals(256, checker.pop().length);
        assertTrue(checker.isEmpty());
    }
}
