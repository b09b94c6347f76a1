/*
 * Stand-in for the PowaPOS T-Series MCU (printer, cash drawer, rotation sensor, USB-COM, FTDI and HID
 * ports, firmware update), which the SDK drives over USB and which can't be had here. It plugs a
 * USB device into Robolectric's USB host shadows, reads the frames the SDK writes through the
 * shadow connection and answers them through it, computed from what was sent.
 */
package com.calbelia.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

/**
 * Frames both ways are [lenLo, lenHi, deviceType, msgType, seq] + data, the length counting the
 * header. Replies carry the sequence of the frame they answer. Tests and launchers list
 * {@link ReadRequest} in their Robolectric shadows.
 */
public class TSeriesMcu {
    static final int MCU = 0, PRINTER = 1, CASH_DRAWER = 2, ROTATION_SENSOR = 3;
    static final int DATA = 0, ACK = 1, EVENT = 2;
    /** FTDI port commands (MCU device type, [command, port, values]), as the README lists them. */
    static final int FTDI_OPEN = 0x0B, FTDI_CLOSE = 0x0C, FTDI_SET_CONFIGURATION = 0x0D, FTDI_CONFIGURATION = 0x0E,
            FTDI_SET_LINES = 0x0F, FTDI_LINES = 0x10;
    /** Serial data per FTDI data frame: a 64-byte FTDI packet less its two status bytes. */
    static final int FTDI_CHUNK = 62;
    /** Max packet size of the bulk IN endpoint; the shadow reads whole packets, so each is padded. */
    static final int PACKET = 512;

    static final byte[] JOB_END = {0x1C, 0x72, 0x31};

    static final String FIRMWARE = "2001", HARDWARE = "0101", SERIAL = "T25-000001";

    private static volatile TSeriesMcu current;

    private final BlockingQueue<ReadRequest> queuedReads = new LinkedBlockingQueue<>();
    private final Object delivering = new Object();
    private final List<byte[]> frames = new ArrayList<>();
    private final ByteArrayOutputStream printer = new ByteArrayOutputStream();
    private volatile UsbDeviceConnection connection;
    private boolean answering = true;
    private boolean printerStatus;
    private boolean paperOut;
    private boolean printerHung;
    /** How many bytes of a job's end, FS r 1, the printer has just received in a row. */
    private int jobEndMatched;
    private boolean rotated;
    /** The devices plugged into the MCU's ports: 1 printer, 2 cash drawer, 4 to 6 USB devices as {VID, PID}. */
    private final Map<Integer, int[]> devices = new HashMap<>(Map.of(PRINTER, new int[0], CASH_DRAWER, new int[0]));
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private final Map<Integer, ByteArrayOutputStream> usbComPorts = new HashMap<>();
    private boolean drawerOpen;
    private int drawerOpenings;
    private final Map<Integer, FtdiPort> ftdiPorts = new HashMap<>();

    /** A serial device behind an FTDI port of the MCU. */
    public interface FtdiDevice {
        /** Gets what the SDK wrote to the open port; what it returns (maybe nothing) goes back as port data. */
        byte[] written(byte[] data);
    }

    /** An FTDI port: 9600 baud (4), no parity, 1 stop bit, 8 data bits until the SDK sets it. */
    private static class FtdiPort {
        final FtdiDevice device;
        boolean open;
        int[] configuration = {4, 0, 1, 8};
        int[] lines = new int[4];
        int sequence;

        FtdiPort(FtdiDevice device) {
            this.device = device;
        }
    }

    /** Attaches the MCU (Powa MCU 04D8:0204, permission granted); do it before the SDK binds. */
    public static TSeriesMcu plugIn(Context context) {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbInterface powa = new UsbInterface(0, 0, "Powa", 0xFF, 0xFF, 0xFF);
        powa.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "Powa", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {powa});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04D8, 0x0204, 0, 0, 0, "Powa",
                "T-Series MCU", "1.0", new UsbConfiguration[] {configuration}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        current = new TSeriesMcu();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return current;
    }

    /** Idles the main looper, where the SDK's handlers run, until done holds (5 s at most). */
    public static boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        return done.getAsBoolean();
    }

    /** A dead MCU: it still takes what the SDK writes, but answers nothing. */
    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** A hung printer: the MCU still acknowledges print data, but the printer sends no status. */
    public synchronized void setPrinterHung(boolean hung) {
        printerHung = hung;
    }

    /** Takes the paper out or puts it back; the printer tells its new status on its own. */
    public void setPaperOut(boolean out) {
        byte[] status;
        synchronized (this) {
            paperOut = out;
            if (!printerStatus) return;
            status = frame(PRINTER, DATA, 0, statusBytes(0));
        }
        deliver(status);
    }

    /** Turns the MCU; the rotation sensor tells it when asked. */
    public synchronized void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    /** Every frame the SDK wrote, in order. */
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** What the printer received (text goes out in Shift_JIS). */
    public synchronized String printed() {
        return new String(printer.toByteArray(), Charset.forName("Shift_JIS"));
    }

    /** The bytes the printer received, commands included. */
    public synchronized byte[] printerData() {
        return printer.toByteArray();
    }

    /** The last firmware or bootloader image the MCU received. */
    public synchronized byte[] firmware() {
        return firmware.toByteArray();
    }

    /** What the SDK wrote to USB-COM port 5 or 6. */
    public synchronized byte[] usbComData(int port) {
        return usbComPorts.containsKey(port) ? usbComPorts.get(port).toByteArray() : new byte[0];
    }

    public synchronized int drawerOpenings() {
        return drawerOpenings;
    }

    /** Sends an unsolicited frame, e.g. (MCU, 8, CASH_DRAWER) attached or (5, data) on USB-COM 1. */
    public void sendEvent(int deviceType, int... data) {
        deliver(frame(deviceType, DATA, 0, data));
    }

    /**
     * Plugs a device into a port (2 cash drawer; USB 4 internal, 5 and 6 external, with its VID and
     * PID) and tells the bound SDK (MCU event 8, port).
     */
    public void attachDevice(int port, int... vidPid) {
        synchronized (this) {
            devices.put(port, vidPid);
        }
        sendEvent(MCU, 8, port);
    }

    /** Unplugs the device of a port and tells the bound SDK (MCU event 9, port). */
    public void detachDevice(int port) {
        synchronized (this) {
            devices.remove(port);
        }
        sendEvent(MCU, 9, port);
    }

    /** Plugs a device into FTDI port 7 or 8 and tells the bound SDK (MCU event 8, port). */
    public void attachFtdiDevice(int port, FtdiDevice device) {
        synchronized (this) {
            ftdiPorts.put(port, new FtdiPort(device));
        }
        sendEvent(MCU, 8, port);
    }

    /** Unplugs the device of an FTDI port and tells the bound SDK (MCU event 9, port). */
    public void detachFtdiDevice(int port) {
        synchronized (this) {
            ftdiPorts.remove(port);
        }
        sendEvent(MCU, 9, port);
    }

    /** Bytes the device of an open FTDI port sends on its own, in data frames of the port. */
    public void sendFtdiData(int port, byte... data) {
        byte[] frames;
        synchronized (this) {
            FtdiPort ftdi = ftdiPorts.get(port);
            if (ftdi == null || !ftdi.open) return;
            frames = ftdiData(port, ftdi, data);
        }
        deliver(frames);
    }

    private byte[] ftdiData(int port, FtdiPort ftdi, byte[] data) {
        byte[] frames = new byte[0];
        for (int offset = 0; offset < data.length; offset += FTDI_CHUNK) {
            byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + FTDI_CHUNK));
            frames = concat(frames, frame(port, DATA, ftdi.sequence++, chunk));
        }
        return frames;
    }

    /** An MCU command for an FTDI port: [command, port, values]; only requests are answered, on the port. */
    private byte[] ftdiCommand(byte[] frame, int command) {
        int port = frame.length > 6 ? frame[6] : -1;
        FtdiPort ftdi = ftdiPorts.get(port);
        if (ftdi == null) return new byte[0];
        if (command == FTDI_OPEN) {
            ftdi.open = true;
            return frame(port, EVENT, 0, FTDI_OPEN);
        } else if (command == FTDI_CLOSE) {
            ftdi.open = false;
        } else if (command == FTDI_SET_CONFIGURATION && frame.length >= 11) {
            // The configuration, like the lines below, is only stored and reported back and never
            // changes the bytes passed to or from the device. A real serial port reads and writes
            // at its set rate, parity and data bits.
            ftdi.configuration = new int[] {frame[7], frame[8], frame[9], frame[10]};
        } else if (command == FTDI_CONFIGURATION) {
            int[] c = ftdi.configuration;
            return frame(port, EVENT, 0, FTDI_CONFIGURATION, c[0], c[1], c[2], c[3]);
        } else if (command == FTDI_SET_LINES && frame.length >= 11) {
            ftdi.lines = new int[] {frame[7], frame[8], frame[9], frame[10]};
        } else if (command == FTDI_LINES) {
            int[] l = ftdi.lines;
            return frame(port, EVENT, 0, FTDI_LINES, l[0], l[1], l[2], l[3]);
        }
        return new byte[0];
    }

    private synchronized byte[] answer(byte[] frame) {
        frames.add(frame);
        if (frame.length < 5) return new byte[0];
        int type = frame[2], seq = frame[4];
        int command = frame.length > 5 ? frame[5] & 0xFF : -1;
        byte[] reply = new byte[0];
        if (type == MCU) {
            if (command == 0x00) reply = frame(MCU, DATA, seq, FIRMWARE.getBytes());
            else if (command == 0x01) reply = frame(MCU, DATA, seq, HARDWARE.getBytes());
            else if (command == 0x02) reply = frame(MCU, DATA, seq, SERIAL.getBytes());
            // MCU; printer, cash drawer present; rotation sensor; a device on USB internal, external 1, 2
            else if (command == 0x05) reply = frame(MCU, DATA, seq, 1, plugged(PRINTER), plugged(CASH_DRAWER),
                    rotated ? 1 : 0, plugged(4), plugged(5), plugged(6));
            // a USB port (4 internal, 5 and 6 external): enabled with the VID and PID of its device, if any
            else if (command == 0x0A && frame.length > 6) reply = usbPort(seq, frame[6]);
            // reset: answered, then the MCU restarts (see listen)
            else if (command == 0x06) reply = frame(MCU, DATA, seq, command);
            // firmware update: start (F0) answers "started" (F2); data (F3), end (F4), boot start (F8) are echoed
            else if (command == 0xF0) reply = frame(MCU, DATA, seq, 0xF2);
            else if (command == 0xF3 || command == 0xF4 || command == 0xF8) reply = frame(MCU, DATA, seq, command);
            else if (command >= FTDI_OPEN && command <= FTDI_LINES) reply = ftdiCommand(frame, command);
            // the image: the data of the F3 chunks after a start
            if (command == 0xF0 || command == 0xF8) firmware.reset();
            if (command == 0xF3) firmware.write(frame, 6, frame.length - 6);
        } else if (type == PRINTER) {
            if (frame.length == 7 && command == 0x0F) {
                printerStatus = frame[6] == 1;
            } else {
                printer.write(frame, 5, frame.length - 5);
                reply = frame(PRINTER, ACK, seq);
                // a job ends with FS r 1, maybe split across frames: once printed, the printer answers its status and 0x31
                for (int i = 5; i < frame.length; i++) {
                    jobEndMatched = frame[i] == JOB_END[jobEndMatched] ? jobEndMatched + 1 : frame[i] == JOB_END[0] ? 1 : 0;
                    if (jobEndMatched < JOB_END.length) continue;
                    jobEndMatched = 0;
                    if (printerStatus && !printerHung) reply = concat(reply, frame(PRINTER, DATA, seq, statusBytes(0x31)));
                }
            }
        } else if (type == CASH_DRAWER) {
            if (command == 0x00) {
                drawerOpen = true;
                drawerOpenings++;
            } else if (command == 0x01) {
                reply = frame(CASH_DRAWER, DATA, seq, drawerOpen ? 0x00 : 0x01);
            }
        } else if (type == ROTATION_SENSOR) {
            reply = frame(ROTATION_SENSOR, DATA, seq, rotated ? 0x01 : 0x00);
        } else if (type == 5 || type == 6) {
            usbComPorts.computeIfAbsent(type, port -> new ByteArrayOutputStream()).write(frame, 5, frame.length - 5);
            reply = frame(type, ACK, seq);
        } else if (ftdiPorts.containsKey(type)) {
            // serial data written to the port: acknowledged, and handed to the device while the port is open
            FtdiPort ftdi = ftdiPorts.get(type);
            reply = frame(type, ACK, seq);
            if (ftdi.open) {
                byte[] answer = ftdi.device.written(Arrays.copyOfRange(frame, 5, frame.length));
                if (answer != null) reply = concat(reply, ftdiData(type, ftdi, answer));
            }
        }
        return answering ? reply : new byte[0];
    }

    private int plugged(int port) {
        return devices.containsKey(port) ? 1 : 0;
    }

    /** [enabled, VID hi, VID lo, PID hi, PID lo] for a port with a device, else [0]. */
    private byte[] usbPort(int seq, int port) {
        int[] id = devices.get(port);
        if (id == null || id.length < 2) return frame(MCU, DATA, seq, 0);
        return frame(MCU, DATA, seq, 1, id[0] >> 8, id[0], id[1] >> 8, id[1]);
    }

    /** Status bytes: online (or offline with no paper), no error, paper present (or out), then the marker. */
    private byte[] statusBytes(int marker) {
        return new byte[] {(byte) (paperOut ? 0x18 : 0x10), 0, (byte) (paperOut ? 0x0C : 0), (byte) marker};
    }

    private static byte[] frame(int deviceType, int messageType, int seq, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        return frame(deviceType, messageType, seq, bytes);
    }

    /** A frame in the SDK's framing: [lenLo, lenHi, deviceType, messageType, seq] + data. */
    static byte[] frame(int deviceType, int messageType, int seq, byte[] data) {
        int length = 5 + data.length;
        return concat(new byte[] {(byte) length, (byte) (length >> 8), (byte) deviceType, (byte) messageType, (byte) seq}, data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Hands the bytes to the SDK's reader, one zero-padded packet per read it has queued. */
    private void deliver(byte[] bytes) {
        synchronized (delivering) {
            for (int offset = 0; offset < bytes.length; offset += PACKET) {
                ReadRequest read;
                try {
                    read = queuedReads.poll(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (read == null) throw new IllegalStateException("the SDK reads nothing");
                // copyOfRange pads the last packet with zeros up to 512 bytes, so the SDK's read
                // gets trailing zeros. A real bulk IN transfer ends on a short packet that holds
                // only the bytes sent.
                shadowOf(connection).writeIncomingData(Arrays.copyOfRange(bytes, offset, offset + PACKET));
                read.flush();
            }
        }
    }

    private void readQueued(UsbDeviceConnection connection, ReadRequest read) {
        if (this.connection != connection) {
            this.connection = connection;
            queuedReads.clear();
            InputStream written = shadowOf(connection).getOutgoingDataStream();
            Thread listener = new Thread(() -> listen(connection, written), "T-Series MCU stand-in");
            listener.setDaemon(true);
            listener.start();
        }
        queuedReads.add(read);
    }

    private void listen(UsbDeviceConnection plugged, InputStream written) {
        try {
            while (true) {
                int lengthLow = read(plugged, written);
                int length = lengthLow | read(plugged, written) << 8;
                byte[] frame = new byte[Math.max(length, 2)];
                frame[0] = (byte) lengthLow;
                frame[1] = (byte) (length >> 8);
                for (int i = 2; i < frame.length; i++) frame[i] = (byte) read(plugged, written);
                byte[] reply = answer(frame);
                try {
                    if (reply.length > 0) deliver(reply);
                    if (reply.length > 5 && reply[2] == MCU && reply[5] == 0x06) restart();
                } catch (IllegalStateException e) {
                    // the SDK stopped reading: the reply is lost, as on the wire
                }
            }
        } catch (IOException | InterruptedException e) {
            // unplugged, or the SDK opened the device again
        }
    }

    /** The MCU restarts: the link drops (the SDK's next read ends empty) and its printer status is off. */
    private void restart() throws InterruptedException {
        synchronized (this) {
            printerStatus = false;
        }
        ReadRequest read = queuedReads.poll(5, TimeUnit.SECONDS);
        if (read != null) read.end();
    }

    /**
     * The shadow's pipe wakes a blocked reader only once a second, so the bytes are polled for,
     * as long as this MCU is plugged in on that connection.
     */
    private int read(UsbDeviceConnection plugged, InputStream in) throws IOException, InterruptedException {
        while (in.available() == 0) {
            if (current != this || connection != plugged) throw new IOException("unplugged");
            Thread.sleep(1);
        }
        return in.read();
    }

    /**
     * Shadow of UsbRequest that tells the stand-in each time the SDK queues a read. It also keeps
     * the endpoint, which Robolectric's shadow drops, so that getEndpoint() tells reads from writes.
     */
    @Implements(UsbRequest.class)
    public static class ReadRequest extends ShadowUsbRequest {
        @RealObject
        private UsbRequest request;

        @Implementation
        @Override
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            boolean initialized = super.initialize(connection, endpoint);
            ReflectionHelpers.setField(request, "mEndpoint", endpoint);
            TSeriesMcu mcu = current;
            if (initialized && mcu != null && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                mcu.readQueued(connection, this);
            }
            return initialized;
        }

        /** Wakes the SDK's reader at once on the bytes just written to this request. */
        void flush() {
            try {
                ((PipedOutputStream) ReflectionHelpers.getField(this, "incomingDataPipedOutputStream")).flush();
            } catch (IOException e) {
                // the request is closed
            }
        }

        /** Ends this read with no data, as when the link drops. */
        void end() {
            try {
                ((PipedOutputStream) ReflectionHelpers.getField(this, "incomingDataPipedOutputStream")).close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Resetter
        public static void reset() {
            current = null;
        }
    }
}
