/*
 * Stand-in for the PowaPOS S10 Bluetooth barcode scanner, which can't be had here: a bonded device
 * on Robolectric's Bluetooth adapter shadow, whose RFCOMM socket streams (ShadowBluetoothSocket)
 * answer the SDK's information requests and carry the barcodes it scans.
 */
package com.calbelia.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Frames both ways are [lenLo, lenHi, deviceType, msgType, seq] + data, as on the T-Series:
 * requests of device type 0x30 hold one information code and are answered with its value;
 * barcodes go out as device type 0x32.
 */
public class S10Scanner {
    static final int SCANNER_MCU = 0x30, SCANNER_BARCODE = 0x32;
    public static final String NAME = "PowaPOS S10 0001", ADDRESS = "00:11:22:33:44:55";
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Map<Integer, byte[]> information = new HashMap<>();
    private final BluetoothSocket socket;
    private final OutputStream toSdk;
    private int sequence;

    private S10Scanner(BluetoothSocket socket) {
        this.socket = socket;
        this.toSdk = shadowOf(socket).getInputStreamFeeder();
        put(0x00, "1203");                  // firmware version, read as 1.2.0.3
        put(0x01, "0102");                  // hardware version
        put(0x14, NAME);                    // friendly name
        put(0x11, "S10-000001");            // serial number
        put(0x12, "S10");                   // model number
        put(0x13, "2016-03-01");            // manufacturing date
        information.put(0x15, new byte[] {0x04, 0x10});           // full charge threshold 4100 mV
        information.put(0x16, new byte[] {0x10, 0x0E});           // low battery threshold 3600 mV
        information.put(0x17, new byte[] {0x48, 0x0D});           // cut-off threshold 3400 mV
        information.put(0x18, new byte[] {0x2C, 0x01});           // auto sleep time 300 s
        put(0x19, ADDRESS);
    }

    /** Bonds the scanner to the device's Bluetooth adapter (enabled, BLUETOOTH_CONNECT granted). */
    public static S10Scanner pair(Context context) throws IOException {
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(NAME);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric hands every caller the same RFCOMM socket: the SDK's end of this one
        S10Scanner scanner = new S10Scanner(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
        Thread listener = new Thread(scanner::listen, "S10 scanner stand-in");
        listener.setDaemon(true);
        listener.start();
        return scanner;
    }

    /** Scans a barcode: it goes to the SDK at once. */
    public void scan(String barcode) throws IOException {
        send(SCANNER_BARCODE, sequence++, barcode.getBytes(StandardCharsets.US_ASCII));
    }

    private void put(int code, String value) {
        information.put(code, value.getBytes(StandardCharsets.US_ASCII));
    }

    private synchronized void send(int deviceType, int seq, byte[] data) throws IOException {
        toSdk.write(TSeriesMcu.frame(deviceType, 0, seq, data));
        toSdk.flush();
    }

    /** Answers each information request, until the SDK closes the socket it had connected. */
    private void listen() {
        InputStream fromSdk = shadowOf(socket).getOutputStreamSink();
        byte[] frame = new byte[0];
        boolean connected = false;
        try {
            while (!connected || socket.isConnected()) {
                connected |= socket.isConnected();
                if (fromSdk.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                frame = Arrays.copyOf(frame, frame.length + 1);
                frame[frame.length - 1] = (byte) fromSdk.read();
                if (frame.length >= 5 && frame.length == ((frame[0] & 0xFF) | (frame[1] & 0xFF) << 8)) {
                    byte[] value = frame.length > 5 && frame[2] == SCANNER_MCU ? information.get(frame[5] & 0xFF) : null;
                    if (value != null) send(SCANNER_MCU, frame[4], value);
                    frame = new byte[0];
                }
            }
        } catch (IOException | InterruptedException e) {
            // the socket is gone
        }
    }
}
