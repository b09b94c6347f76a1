package com.calbelia.android.powapos.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calbelia.android.powapos.accessory.abstraction.PowaHidBase;
import com.calbelia.android.powapos.accessory.abstraction.PowaHidKeyDecoder;
import com.calbelia.android.powapos.accessory.hid.PowaHidKeyboard;
import com.calbelia.android.powapos.accessory.hid.PowaHidMouse;
import com.calbelia.android.powapos.accessory.hid.PowaHidScanner;
import com.calbelia.android.powapos.accessory.scale.PowaBrecknellScale;
import com.calbelia.android.powapos.accessory.scale.ScaleStatus;
import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIPort;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaHIDPort;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaHIDType;
import com.calbelia.android.sdk.powapos.PowaPOS;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.stubs.BrecknellScale;
import com.calbelia.android.stubs.TSeriesMcu;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The accessories behind the new PowaPOS on the T-Series MCU stand-in, joined as an app joins them:
 * its PowaPOSCallback hands the FTDI and HID events to PowaAccessoryManager, and to the keyboard or
 * mouse it holds itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TSeriesMcu.ReadRequest.class)
public class PowaAccessoryManagerTest {
    static final int FTDI_1 = 7, HID_1 = 10, HID_2 = 11, ATTACHED = 0x08, REPORT = 0x00;
    static final String NO_ACCESSORY = "There has not been assigned an accessory to the port FTDI_1.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private TSeriesMcu mcu;
    private PowaPOS pos;
    private PowaAccessoryManager manager;
    private PowaHidBase appHid;

    private final PowaPOSCallback app = new PowaPOSCallback() {
        @Override public void onMCUInitialized(PowaPOSEnums.InitializedResult result) { events.add("MCU " + result); }
        @Override public void onFTDIDeviceAttached(PowaFTDIPort port) {
            try {
                manager.onFTDIDeviceAttached(port);
            } catch (PowaException e) {
                events.add(e.getMessage());
            }
        }
        @Override public void onFTDIDeviceOpened(PowaFTDIPort port) { manager.onFTDIDeviceOpened(port); }
        @Override public void onFTDIDeviceDetached(PowaFTDIPort port) { manager.onFTDIDeviceDetached(port); }
        @Override public void onFTDIReceivedData(PowaFTDIPort port, byte[] data) { manager.onFTDIReceivedData(port, data); }
        @Override public void onHIDDeviceAttached(PowaHIDPort port, PowaHIDType type) {
            manager.onHIDDeviceAttached(port, type);
            if (appHid != null) appHid.onHIDDeviceAttached(port, type);
        }
        @Override public void onHIDReceivedData(PowaHIDPort port, PowaHIDType type, byte[] data) {
            manager.onHIDReceivedData(port, type, data);
            if (appHid != null) appHid.decode(port, type, data);
        }
    };

    private final PowaBrecknellScale.Callback scaleCallback = new PowaBrecknellScale.Callback() {
        @Override public void onScaleReady() { events.add("ready"); }
        @Override public void onScaleDetached() { events.add("detached"); }
        @Override public void onWeightUpdate(String weight, ScaleStatus status) { events.add("weight " + weight + atZero(status)); }
        @Override public void onStatusUpdate(ScaleStatus status) { events.add("status" + atZero(status)); }
        @Override public void onUnitRequested(PowaBrecknellScale.WEIGHT_UNIT unit) { events.add("unit " + unit); }
        @Override public void onUnitChanged(PowaBrecknellScale.WEIGHT_UNIT unit, ScaleStatus status) { events.add("unit changed " + unit); }
        @Override public void onMaxRequested(String value) { events.add("max " + value); }
        @Override public void onError(PowaBrecknellScale.ERROR error) { events.add("error " + error); }
    };

    private static String atZero(ScaleStatus status) {
        return status.isWeightAtZero() ? " at zero" : "";
    }

    @Before
    public void initializeMCU() {
        mcu = TSeriesMcu.plugIn(context);
        pos = new PowaPOS(context, app);
        manager = new PowaAccessoryManager(pos);
        pos.initializeMCU();
        assertTrue(TSeriesMcu.await(() -> events.contains("MCU SUCCESSFUL")));
        events.clear();
    }

    @After
    public void dispose() {
        pos.dispose();
    }

    /** The scale is plugged in before the app sets it: the attach throws, then setScaleInFtdiPort opens the port. */
    private BrecknellScale plugInScale() {
        BrecknellScale scale = BrecknellScale.plugInto(mcu, FTDI_1);
        assertTrue(TSeriesMcu.await(() -> events.size() == 1));
        assertTrue(events.get(0), events.get(0).startsWith(NO_ACCESSORY));
        manager.setScaleInFtdiPort(PowaFTDIPort.FTDI_1, scaleCallback);
        assertTrue(TSeriesMcu.await(() -> events.size() == 3));
        assertEquals(List.of("ready", "unit kg"), events.subList(1, 3));
        events.clear();
        return scale;
    }

    @Test
    public void scaleAnswersWeightAndUnitRequests() {
        BrecknellScale brecknell = plugInScale();
        PowaBrecknellScale scale = manager.getConnectedScaleList().get(0);
        assertTrue(scale.isConnected());

        brecknell.load(1.25);
        scale.getWeight();
        scale.changeUnit();
        scale.getWeight();
        scale.activateZero();
        scale.getWeight();
        scale.getMaxWeight();
        assertTrue(TSeriesMcu.await(() -> events.size() == 6));
        assertEquals(List.of("weight 1.250kg", "unit changed lb", "weight 2.76lb", "status at zero",
                "weight 0.00lb at zero", "max 30.00"), events);
    }

    @Test
    public void keyboardReportsBecomeCharactersAndControlKeys() {
        appHid = PowaHidKeyboard.create(new PowaHidKeyboard.Callback() {
            @Override public void onKeyBoardReady() { events.add("keyboard ready"); }
            @Override public void onKeyBoardDetached() {}
            @Override public void onVisualKeyPressed(byte[] utf8Key) { events.add(new String(utf8Key, StandardCharsets.UTF_8)); }
            @Override public void onControlKeyPressed(PowaHidKeyDecoder.CONTROL_KEY key) { events.add(key.name()); }
        });
        mcu.sendEvent(HID_2, ATTACHED, PowaHIDType.KEYBOARD.getValue());
        // Shift+a, b, Shift+keypad 7, Enter, each pressed and released
        for (int[] key : new int[][] {{0x02, 0x04}, {0, 0x05}, {0x02, 0x5F}, {0, 0x28}}) {
            keyReport(HID_2, key[0], key[1]);
            keyReport(HID_2, 0, 0);
        }
        assertTrue(TSeriesMcu.await(() -> events.size() == 5));
        assertEquals(List.of("keyboard ready", "A", "b", "7", "ENTER"), events);
    }

    @Test
    public void scannerReportsBecomeOneScanAfterTheIdleGap() {
        manager.setScannerAtHidPort(PowaHIDPort.HID_1, new PowaHidScanner.Callback() {
            @Override public void onScannerReady() { events.add("scanner ready"); }
            @Override public void onScannerDetached() {}
            @Override public void onScanStartDecoding() { events.add("scan start"); }
            @Override public void onScanFinishedDecoding(byte[] scanData) { events.add("scan " + new String(scanData, StandardCharsets.UTF_8)); }
            @Override public void onControlKeyScanned(PowaHidKeyDecoder.CONTROL_KEY key) { events.add(key.name()); }
        });
        mcu.sendEvent(HID_1, ATTACHED, PowaHIDType.KEYBOARD.getValue());
        // 1 2 3 4 5 Enter, as a keyboard-wedge scanner types them
        for (int key : new int[] {0x1E, 0x1F, 0x20, 0x21, 0x22, 0x28}) {
            keyReport(HID_1, 0, key);
            keyReport(HID_1, 0, 0);
        }
        assertTrue(TSeriesMcu.await(() -> events.size() == 4));
        assertEquals(List.of("scanner ready", "scan start", "ENTER", "scan 12345"), events);
    }

    @Test
    public void mousePacketsMoveAndClickWithinTheScreen() {
        float[] pointer = new float[2];
        appHid = new PowaHidMouse(new PowaHidMouse.Callback() {
            @Override public void onMouseReady() { events.add("mouse ready"); }
            @Override public void onMouseDetached() {}
            @Override public void onMouseMoved(float x, float y) { pointer[0] = x; pointer[1] = y; }
            @Override public void onLeftClickDown(float x, float y) { events.add("left down " + x + "," + y); }
            @Override public void onLeftClickUp(float x, float y) { events.add("left up"); }
            @Override public void onDrag(float x, float y) { events.add("drag " + x + "," + y); }
            @Override public void onDrop(float x, float y) { events.add("drop " + x + "," + y); }
            @Override public void onRightClickDown(float x, float y) { events.add("right down"); }
            @Override public void onRightClickUp(float x, float y) { events.add("right up"); }
        }, 800, 1280);
        mcu.sendEvent(HID_2, ATTACHED, PowaHIDType.MOUSE.getValue());
        // dx, dy, buttons: a move, a left drag and drop, a right click, then far past the corner
        for (int[] packet : new int[][] {{10, -5, 0}, {0, 0, 1}, {5, 5, 1}, {0, 0, 0}, {0, 0, 2}, {0, 0, 0}, {127, 127, 0}, {127, 127, 0}, {127, 0, 0}}) {
            int[] data = new int[15];
            data[0] = REPORT;
            data[1] = PowaHIDType.MOUSE.getValue();
            data[2] = packet[0];
            data[6] = packet[1];
            data[14] = packet[2];
            mcu.sendEvent(HID_2, data);
        }
        assertTrue(TSeriesMcu.await(() -> pointer[0] == 1260));
        assertEquals(List.of("mouse ready", "left down 660.0,390.0", "drag 670.0,400.0", "drop 670.0,400.0",
                "right down", "right up"), events);
        assertEquals(780, pointer[1], 0);
    }

    @Test
    public void scaleThatStopsAnsweringFillsTheQueueThenTimesOutAndClearsIt() {
        BrecknellScale brecknell = plugInScale();
        PowaBrecknellScale scale = manager.getConnectedScaleList().get(0);
        brecknell.setAnswering(false);

        // one request in flight, 21 waiting, the 23rd refused
        for (int i = 0; i < 23; i++) scale.getWeight();
        assertTrue(TSeriesMcu.await(() -> events.size() == 1 && brecknell.commands().size() == 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3001));
        assertEquals(List.of("error BRECKNELL_SCALE_QUEUE_FULL", "error BRECKNELL_SCALE_TIMEOUT"), events);

        brecknell.setAnswering(true);
        scale.getWeight();
        assertTrue(TSeriesMcu.await(() -> events.size() == 3));
        assertEquals("weight 0.000kg at zero", events.get(2));
        assertEquals(List.of("u", "W", "W"), brecknell.commands());
    }

    @Test
    public void statusOutOfTurnIsTakenAndAGarbledReplyIsAProtocolError() {
        BrecknellScale brecknell = plugInScale();
        PowaBrecknellScale scale = manager.getConnectedScaleList().get(0);
        // the port opened again: the scale gets a new controller, which has sent nothing yet
        manager.onFTDIDeviceOpened(PowaFTDIPort.FTDI_1);
        mcu.sendFtdiData(FTDI_1, "\nS\u00b2000\u008d\u0003".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(TSeriesMcu.await(() -> events.contains("status at zero")));
        assertEquals(List.of("status at zero"), events);

        brecknell.setAnswering(false);
        scale.getWeight();
        mcu.sendFtdiData(FTDI_1, "\n1\u0003".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(TSeriesMcu.await(() -> events.size() == 2));
        assertEquals(List.of("status at zero", "error BRECKNELL_WRONG_PROTOCOL"), events);
    }

    @Test
    public void detachForgetsTheScale() {
        plugInScale();
        mcu.detachFtdiDevice(FTDI_1);
        assertTrue(TSeriesMcu.await(() -> events.contains("detached")));
        assertTrue(manager.getConnectedScaleList().isEmpty());

        BrecknellScale.plugInto(mcu, FTDI_1);
        assertTrue(TSeriesMcu.await(() -> events.size() == 2));
        assertTrue(events.get(1), events.get(1).startsWith(NO_ACCESSORY));
    }

    /** A boot-keyboard report [modifiers, 0, key, 0, 0, 0, 0, 0] on a HID port of the MCU. */
    private void keyReport(int port, int modifiers, int key) {
        mcu.sendEvent(port, REPORT, PowaHIDType.KEYBOARD.getValue(), modifiers, 0, key, 0, 0, 0, 0, 0);
    }
}
