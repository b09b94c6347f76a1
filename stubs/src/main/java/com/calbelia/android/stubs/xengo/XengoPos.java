/*
 * Stand-in for a Xengo Bluetooth POS (the far end of a Robolectric ShadowBluetoothSocket).
 */
package com.calbelia.android.stubs.xengo;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for a Xengo Bluetooth POS, on the other end of a Robolectric ShadowBluetoothSocket. It
 * reads the frames the app writes (STX, message, ETX, LRC: the XOR of the bytes after STX up to
 * and with ETX), skips the app's lone ACK/NAK bytes, and answers each frame with ACK, then STX,
 * the frame's two-character message id, '0' (done), ETX, LRC; a frame whose LRC is wrong gets
 * NAK. A software download ("D0" + size on 8 digits + id, then "D1" + data in hex, frame by
 * frame) is kept as the POS's new software.
 */
public class XengoPos implements AutoCloseable {

    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int STX = 0x02;
    private static final int ETX = 0x03;

    private final PipedInputStream fromApp;
    private final PipedOutputStream toApp;
    private final ByteArrayOutputStream software = new ByteArrayOutputStream();
    private volatile boolean closed;

    public XengoPos(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        fromApp = shadow.getOutputStreamSink();
        toApp = shadow.getInputStreamFeeder();
        Thread thread = new Thread(this::run, "xengo-pos");
        thread.setDaemon(true);
        thread.start();
    }

    /** The software downloaded so far. */
    public synchronized byte[] getSoftware() {
        return software.toByteArray();
    }

    private void run() {
        ByteArrayOutputStream frame = null;
        while (!closed) {
            int b = read();
            if (b == -1) {
                return;
            } else if (b < 0) {
                continue;
            }
            if (frame == null) {
                if (b == STX) {
                    frame = new ByteArrayOutputStream();
                }
            } else if (b == ETX) {
                byte[] message = frame.toByteArray();
                int lrc = ETX;
                for (byte m : message) {
                    lrc ^= m;
                }
                answer(message, (lrc & 0xFF) == read());
                frame = null;
            } else {
                frame.write(b);
            }
        }
    }

    /** The next byte from the app, -1 at its end, -2 (after a pause) while no app thread writes. */
    private int read() {
        try {
            return fromApp.read();
        } catch (IOException e) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            return -2;
        }
    }

    private void answer(byte[] message, boolean lrcOk) {
        if (!lrcOk || message.length < 2) {
            write(new byte[] {NAK});
            return;
        }
        String text = new String(message, StandardCharsets.US_ASCII);
        String id = text.substring(0, 2);
        synchronized (this) {
            if (id.equals("D0")) {
                software.reset();
            } else if (id.equals("D1")) {
                for (int i = 2; i + 1 < text.length(); i += 2) {
                    software.write(Integer.parseInt(text.substring(i, i + 2), 16));
                }
            }
        }
        byte[] frame = frame(id + "0");
        byte[] reply = new byte[frame.length + 1];
        reply[0] = ACK;
        System.arraycopy(frame, 0, reply, 1, frame.length);
        write(reply);
    }

    /** STX, the message, ETX and the LRC: the XOR of the bytes after STX up to and with ETX. */
    public static byte[] frame(String message) {
        byte[] body = message.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[body.length + 3];
        frame[0] = STX;
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[frame.length - 2] = ETX;
        int lrc = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            lrc ^= frame[i];
        }
        frame[frame.length - 1] = (byte) lrc;
        return frame;
    }

    private void write(byte[] bytes) {
        try {
            toApp.write(bytes);
            toApp.flush();
        } catch (IOException e) {
            // the app closed the socket
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
