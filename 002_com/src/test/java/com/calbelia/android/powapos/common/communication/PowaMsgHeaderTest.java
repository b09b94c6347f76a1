/*
 * Checks that PowaMsgHeader reads and writes its five header bytes, and that the static sequence
 * counters, kept apart per device type and direction, wrap at byte bounds and reset together.
 */
package com.calbelia.android.powapos.common.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PowaMsgHeaderTest {

    @Test
    public void parsesAndWritesTheFiveHeaderBytes() {
        // The length is the first two bytes low first, 0x012C or 300, then device type 1
        // (PRINTER), message type 2 (EVENT) and sequence 7; the sixth byte is ignored.
        PowaMsgHeader header = new PowaMsgHeader(new byte[]{0x2C, 0x01, 0x01, 0x02, 0x07, 0x55});
        assertEquals(300, header.getLength());
        assertEquals(PowaMsgHeader.DeviceType.PRINTER, header.getDeviceType());
        assertEquals(PowaMsgHeader.MessageType.EVENT, header.getMessageType());
        assertEquals(7, header.getSequence());
        // A device type byte with no matching type gives null rather than an error.
        assertNull(new PowaMsgHeader(new byte[]{0, 0, 0x09, 0, 0}).getDeviceType());

        PowaMsgHeader out = new PowaMsgHeader();
        out.init(6, PowaMsgHeader.DeviceType.CASH_DRAWER, PowaMsgHeader.MessageType.DATA, 3);
        // Writing touches only the first five bytes, so the sixth byte's 9 survives in the
        // returned array.
        assertArrayEquals(new byte[]{6, 0, 2, 0, 3, 9}, out.copyHeaderTo(new byte[]{0, 0, 0, 0, 0, 9}));
    }

    @Test
    public void sequencesWrapPerDeviceTypeAndReset() {
        // The counters are static and outlive each test, so this test starts from a reset.
        PowaMsgHeader.resetAllSequences();
        PowaMsgHeader.setSequenceOutward(PowaMsgHeader.DeviceType.MCU, 255);
        // Outward 255 plus one wraps to 0, and below inward 0 minus one wraps to 255.
        PowaMsgHeader.incSequenceOut(PowaMsgHeader.DeviceType.MCU);
        assertEquals(0, PowaMsgHeader.getSequenceOutward(PowaMsgHeader.DeviceType.MCU));
        PowaMsgHeader.decSequenceIn(PowaMsgHeader.DeviceType.USB_EXTERNAL_2);
        assertEquals(255, PowaMsgHeader.getSequenceInward(PowaMsgHeader.DeviceType.USB_EXTERNAL_2));
        PowaMsgHeader.incSequenceOut(PowaMsgHeader.DeviceType.PRINTER);
        assertEquals(1, PowaMsgHeader.getSequenceOutward(PowaMsgHeader.DeviceType.PRINTER));
        assertEquals(0, PowaMsgHeader.getSequenceOutward(PowaMsgHeader.DeviceType.CASH_DRAWER));

        PowaMsgHeader.resetAllSequences();
        assertEquals(0, PowaMsgHeader.getSequenceInward(PowaMsgHeader.DeviceType.USB_EXTERNAL_2));
        assertEquals(0, PowaMsgHeader.getSequenceOutward(PowaMsgHeader.DeviceType.PRINTER));
    }
}
