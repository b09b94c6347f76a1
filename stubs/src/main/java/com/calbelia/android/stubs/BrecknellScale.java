/*
 * Stand-in for a Brecknell scale on an FTDI serial port of the T-Series MCU, which can't be had
 * here. It answers the one-letter commands (each ended by CR) that 003's ScaleController sends,
 * with lines in the layout its decoders read, computed from its own load, zero point, unit and
 * hold key; it sends them as a 7E1 line is read on an 8-bit port (bit 7 set on the characters
 * with an odd number of 1-bits), a few bytes at a time, as FTDI data of its port.
 */
package com.calbelia.android.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A reply is one or two blocks (LF, text, CR), then ETX. A status block is LF 'S' H1..H4 CR, its
 * characters 0x30 plus their bits (H1: 1 motion, 2 at zero; H2: 1 under, 2 over capacity; H4: 4
 * hold). The UNITS command switches between kg and lb.
 */
public class BrecknellScale implements TSeriesMcu.FtdiDevice {
    static final byte LF = 0x0A, CR = 0x0D, ETX = 0x03;
    static final double LB_PER_KG = 2.20462;
    static final double CAPACITY_LB = 30.0;
    /** Bytes per FTDI data frame, as the MCU forwards them while the line comes in. */
    static final int CHUNK = 3;

    private final TSeriesMcu mcu;
    private final int port;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final List<String> commands = new ArrayList<>();
    private double loadKg;
    private double zeroKg;
    private Double heldKg;
    private boolean pounds;
    private boolean answering = true;

    private BrecknellScale(TSeriesMcu mcu, int port) {
        this.mcu = mcu;
        this.port = port;
    }

    /** Plugs a scale, in kg and with nothing on it, into FTDI port 7 or 8 of the bound MCU. */
    public static BrecknellScale plugInto(TSeriesMcu mcu, int port) {
        BrecknellScale scale = new BrecknellScale(mcu, port);
        mcu.attachFtdiDevice(port, scale);
        return scale;
    }

    /** Puts a load on the platter. */
    public synchronized void load(double kg) {
        loadKg = kg;
    }

    /** A scale that takes commands but answers none. */
    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The commands received, one letter each, in order. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    @Override
    public synchronized byte[] written(byte[] data) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (byte b : data) {
            if (b != CR) {
                command.write(b);
                continue;
            }
            String letter = command.toString();
            command.reset();
            commands.add(letter);
            reply.writeBytes(answer(letter));
        }
        if (answering && reply.size() > 0) send(reply.toByteArray());
        return null;
    }

    private byte[] answer(String letter) {
        switch (letter) {
            case "u": return line(text(pounds ? "4" : "2"));
            case "W": return line(text(weight()), status());
            case "U":
                pounds = !pounds;
                return line(text(pounds ? "lb" : "kg"), status());
            case "m": return line(text(String.format(Locale.ROOT, "%6.2f", CAPACITY_LB)));
            case "Z":
                zeroKg = loadKg;
                return line(status());
            case "L":
                heldKg = heldKg == null ? loadKg - zeroKg : null;
                return line(status());
            case "S":
            case "X":
                return line(status());
            default: return new byte[0];
        }
    }

    private String weight() {
        double kg = heldKg != null ? heldKg : loadKg - zeroKg;
        return pounds ? String.format(Locale.ROOT, "%7.2flb", kg * LB_PER_KG) : String.format(Locale.ROOT, "%7.3fkg", kg);
    }

    private byte[] status() {
        double netKg = loadKg - zeroKg;
        int h1 = Math.abs(netKg) < 0.0005 ? 2 : 0;
        int h2 = (netKg < 0 ? 1 : 0) | (loadKg * LB_PER_KG > CAPACITY_LB ? 2 : 0);
        int h4 = heldKg != null ? 4 : 0;
        return new byte[] {LF, 'S', (byte) (0x30 | h1), (byte) (0x30 | h2), 0x30, (byte) (0x30 | h4), CR};
    }

    private static byte[] text(String text) {
        return ("\n" + text + "\r").getBytes();
    }

    /** The blocks of a reply, then ETX. */
    private static byte[] line(byte[]... blocks) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] block : blocks) all.writeBytes(block);
        all.write(ETX);
        return all.toByteArray();
    }

    /** Sets the parity bits and hands the line to the MCU a few bytes at a time, as the wire brings it. */
    private void send(byte[] line) {
        for (int i = 0; i < line.length; i++) {
            if (Integer.bitCount(line[i]) % 2 == 1) line[i] |= (byte) 0x80;
        }
        Thread wire = new Thread(() -> {
            try {
                // The chunks follow one another with no pause. On a real serial line each
                // character takes a time set by the baud rate, so only the split into small pieces
                // is imitated.
                for (int offset = 0; offset < line.length; offset += CHUNK) {
                    mcu.sendFtdiData(port, Arrays.copyOfRange(line, offset, Math.min(line.length, offset + CHUNK)));
                }
            } catch (IllegalStateException e) {
                // the SDK stopped reading: the rest of the line is lost, as on the wire
            }
        }, "Brecknell scale stand-in");
        wire.setDaemon(true);
        wire.start();
    }
}
