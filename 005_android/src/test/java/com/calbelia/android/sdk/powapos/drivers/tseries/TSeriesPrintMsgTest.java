/*
 * Checks that a T-series print data message splits its payload into chunks, sends the first one on
 * send(), and sends each later chunk only after an acknowledgement arrives while the printer
 * reports room. It also checks that the message signals the end once the last chunk is
 * acknowledged. A stub connection records every outgoing frame, so the test can assert counts,
 * header lengths and sequence numbers.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import static org.junit.Assert.assertEquals;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSeriesPrintMsgTest {

    private final List<byte[]> sent = new ArrayList<>();
    private int lastChunkEvents = 0;
    private int ended = 0;

    /**
     * Always reports itself bound and stores each frame instead of transmitting it.
     */
    private final PowaDeviceConn connection = new PowaDeviceConn(null, null) {
        public void bind() {}
        public void unbind() {}
        public boolean isBound() { return true; }
        public void send(byte[] data) { sent.add(data); }
    };

    private static final byte[] ACK = {0x05, 0x00, 0x01, 0x01, 0x00};

    @Test
    public void sendsChunksOnAcknowledgementsAndReportsTheLastOne() {
        // Sequence counters are shared across messages, so they are reset here for the sequence
        // assertion below.
        PowaMsgHeader.resetAllSequences();
        // The subclass exposes resendChunk to the test, and the callback counts completions.
        var message = new TSeriesPrintDataMsg(connection, () -> ended++, new byte[300], 0) {
            void resendLastChunk() { resendChunk(); }
        };
        message.setEventReceiver(new PowaMsg.Event() {
            public void onError(String error) {}
            public void onEvent(PowaMsgHeader header, byte[] data) { lastChunkEvents++; }
        });

        message.send();
        assertEquals(1, sent.size());
        // A length of 255 is the 250-byte first chunk plus 5; the second frame's 58 is likewise 53
        // plus 5.
        assertEquals(255, new PowaMsgHeader(sent.get(0)).getLength());
        assertEquals(PowaMsgHeader.DeviceType.PRINTER, new PowaMsgHeader(sent.get(0)).getDeviceType());

        // a full printer buffer holds the next chunk until it has room again
        message.setAvailability(false);
        message.onReceive(ACK);
        assertEquals(1, sent.size());
        message.setAvailability(true);
        assertEquals(2, sent.size());
        // 303 bytes (300 and the status request) go as 250 + 53, each with its own sequence
        assertEquals(58, sent.get(1).length);
        assertEquals(1, new PowaMsgHeader(sent.get(1)).getSequence());
        // No event yet, because the last chunk has not been acknowledged.
        assertEquals(0, lastChunkEvents);

        // Acknowledging the last chunk fires the event and the end callback once and queues
        // nothing more.
        message.onReceive(ACK);
        assertEquals(1, lastChunkEvents);
        assertEquals(1, ended);
        assertEquals(2, sent.size());

        // once written, the last chunk can be sent again
        message.resendLastChunk();
        assertEquals(3, sent.size());
        assertEquals(58, sent.get(2).length);
    }
}
