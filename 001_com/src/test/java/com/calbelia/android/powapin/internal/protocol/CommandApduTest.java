/*
 * Round-trips a command APDU carrying 200 data bytes through a message frame and back, checking
 * its length and that its data comes out unchanged.
 */
package com.calbelia.android.powapin.internal.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calbelia.android.sdk.common.tlv.PowaTlvLength;

import org.junit.Test;

public class CommandApduTest {

    @Test
    public void aCommandOver127BytesKeepsItsTwoByteLengthAndData() throws Exception {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            // Each byte holds its own index, so any shift or cut in the data fails the array
            // comparison.
            data[i] = (byte) i;
        }
        CommandApdu apdu = CommandApdu.newInstance((byte) 0xD8, (byte) 0x05, (byte) 0, (byte) 0, data);
        MessageHeader header = MessageHeader.newInstance(Rfu.newInstance(), Pcb.newInstance(false, false, true),
                PowaTlvLength.newInstance(apdu.getLength()));
        byte[] frame = Message.buildMessage(header, apdu).getEncodedData();

        // The four bytes given before the data, two length bytes because 200 is above 127, and the
        // 200 data bytes.
        assertEquals(4 + 2 + 200, apdu.getLength());
        assertArrayEquals(data, CommandApdu.newInstance(Message.newInstance(frame, 0, frame.length)).getData());
    }
}
