/*
 * Robolectric tests that pair an S10Scanner, select it through PowaPOS, and check the scanner
 * information and barcode reads that come back as callbacks. Each callback is recorded as a short
 * string, and the tests wait on those strings with TSeriesMcu.await.
 */
package com.calbelia.android.sdk.powapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaScannerInfo;
import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.stubs.S10Scanner;
import com.calbelia.android.stubs.TSeriesMcu;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The S10 Bluetooth scanner through PowaPOS, on the scanner stand-in's socket streams. */
@RunWith(RobolectricTestRunner.class)
public class PowaPOSScannerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The list is synchronized because the callbacks add to it while the test thread reads it in
     * the await conditions.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final PowaPOS pos = new PowaPOS(context, new PowaPOSCallback() {
        // Each event is stored as text, such as "scanner SUCCESSFUL" or "read <code>", which is
        // exactly what the assertions search for.
        @Override public void onScannerInitialized(PowaPOSEnums.InitializedResult result) { events.add("scanner " + result); }
        @Override public void onScannerRead(String data) { events.add("read " + data); }
    });

    @After
    public void dispose() {
        // Runs after every test so that one test's PowaPOS does not stay active into the next.
        pos.dispose();
    }

    @Test
    public void readsTheInformationAndTheScansOfTheSelectedScanner() throws Exception {
        S10Scanner scanner = S10Scanner.pair(context);
        pos.initializeScanner();
        List<PowaDeviceObject> scanners = pos.getAvailableScanners();
        // Pairing exactly one scanner must produce exactly one available scanner, carrying that
        // scanner's name.
        assertEquals(1, scanners.size());
        assertEquals(S10Scanner.NAME, scanners.get(0).getName());

        pos.selectScanner(scanners.get(0));
        // The scanner information is asked for only after initialisation has reported SUCCESSFUL.
        assertTrue(TSeriesMcu.await(() -> events.contains("scanner SUCCESSFUL")));
        PowaScannerInfo information = pos.getScannerInformation();
        assertEquals("1.2.0.3", information.firmwareVersion);
        assertEquals("S10-000001", information.serialNumber);
        assertEquals(Integer.valueOf(4100), information.fullChargeThreshold);
        assertEquals(S10Scanner.ADDRESS, information.macAddress);

        // A scan made on the paired scanner must reach onScannerRead unchanged.
        scanner.scan("4006381333931");
        assertTrue(TSeriesMcu.await(() -> events.contains("read 4006381333931")));
    }

    @Test
    public void aBarcodeSplitOverTwoReadsIsReadWhole() throws Exception {
        S10Scanner.pair(context);
        pos.initializeScanner();
        pos.selectScanner(pos.getAvailableScanners().get(0));
        assertTrue(TSeriesMcu.await(() -> events.contains("scanner SUCCESSFUL")));

        // the scanner's side of the socket: a barcode frame (length, 0, type 0x32, 0, sequence, code)
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
        // Bytes written to this feeder are what the SDK side reads from the scanner's socket.
        OutputStream toSdk = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
        byte[] code = "12345670".getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[5 + code.length];
        // The frame is 13 bytes long: the five header bytes and eight code bytes. Bytes 1, 3 and 4
        // stay at zero.
        frame[0] = (byte) frame.length;
        frame[2] = 0x32;
        System.arraycopy(code, 0, frame, 5, code.length);
        // The first write holds the five header bytes and only "123" of the code. The rest,
        // "45670", follows 200 ms later, so the SDK has to join both reads into one barcode.
        toSdk.write(frame, 0, 8);
        toSdk.flush();
        Thread.sleep(200);
        toSdk.write(frame, 8, frame.length - 8);
        toSdk.flush();
        assertTrue(TSeriesMcu.await(() -> events.contains("read 12345670")));
    }
}
