/*
 * Builds the old PowaPOS from an XML asset through PowaAssetsConfig on the MCU that
 * TSeriesMcu.plugIn attaches, and logs MCU initialization and print completion as strings. Tests
 * cover a print and drawer opening, a config naming an unknown driver or a missing file, and an
 * MCU that never answers, where the only frame after the first request is the unbind's end
 * command.
 */
package com.calbelia.android.powapos.peripherals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallback;
import com.calbelia.android.stubs.TSeriesMcu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The old-generation PowaPOS, set up from the app's powapossdk/config.xml, on the T-Series MCU stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TSeriesMcu.ReadRequest.class)
public class PowaPOSTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only onMCUInitialized and onPrintJobCompleted write here, as "MCU " or "print " plus the
     * result; every other callback drops its event.
     */
    private final List<String> events = new ArrayList<>();
    private PowaPOS pos;

    private final PowaPeripheralCallback callback = new PowaPeripheralCallback() {
        @Override public void onMCUInitialized(PowaPOSEnums.InitializedResult result) { events.add("MCU " + result); }
        @Override public void onPrintJobCompleted(PowaPOSEnums.PrintJobResult result) { events.add("print " + result); }
        @Override public void onMCUFirmwareUpdateStarted() {}
        @Override public void onMCUFirmwareUpdateProgress(int progress) {}
        @Override public void onMCUFirmwareUpdateFinished() {}
        @Override public void onMCUBootloaderUpdateStarted() {}
        @Override public void onMCUBootloaderUpdateProgress(int progress) {}
        @Override public void onMCUBootloaderUpdateFinished() {}
        @Override public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError error) {}
        @Override public void onMCUSystemConfiguration(Map<String, String> configuration) {}
        @Override public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort port) {}
        @Override public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort port) {}
        @Override public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status) {}
        @Override public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status) {}
        @Override public void onScannerInitialized(PowaPOSEnums.InitializedResult result) {}
        @Override public void onScannerRead(String data) {}
        @Override public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data) {}
    };

    private PowaPOS createSDK(String asset) {
        PowaAssetsConfig config = new PowaAssetsConfig(context, callback, asset);
        config.createSDK();
        // Stored in the field so the @After method disposes the instance even when a test fails
        // midway.
        return pos = config.getPeripherals();
    }

    @After
    public void dispose() {
        // pos stays null when createSDK never returned, and is set to null when a test already
        // disposed it.
        if (pos != null) pos.dispose();
    }

    @Test
    public void printsAndOpensTheDrawerOnTheMcuTheConfigNames() {
        TSeriesMcu mcu = TSeriesMcu.plugIn(context);
        createSDK("powapossdk/config.xml");
        // Initialization runs asynchronously, so wait for its success event before reading the MCU
        // information.
        assertTrue(TSeriesMcu.await(() -> events.contains("MCU SUCCESSFUL")));
        assertEquals("2.0.0.1", pos.getMCUInformation().get(0).firmwareVersion);

        pos.printText("Total 12.50");
        pos.openCashDrawer();

        // Printing and the drawer both finish asynchronously; wait for the print event and for
        // exactly one drawer opening.
        assertTrue(TSeriesMcu.await(() -> events.contains("print SUCCESSFUL") && mcu.drawerOpenings() == 1));
        // The printer receives the text with a newline appended.
        assertEquals("Total 12.50\n", mcu.printed());
    }

    @Test
    public void configErrors() {
        createSDK("powapossdk/unknown-driver.xml");
        // The unknown driver lets createSDK finish but leaves no printer set up, so printing
        // throws at once.
        PowaException noPrinter = assertThrows(PowaException.class, () -> pos.printText("Total"));
        assertEquals("Printer has not been initialized.", noPrinter.getMessage());

        PowaAssetsConfig missing = new PowaAssetsConfig(context, callback, "powapossdk/missing.xml");
        // A missing asset makes createSDK itself throw.
        assertEquals("Loading error.", assertThrows(PowaException.class, missing::createSDK).getMessage());
    }

    @Test
    public void nothingIsPrintedWhileTheMcuNeverAnswers() {
        TSeriesMcu mcu = TSeriesMcu.plugIn(context);
        // The MCU takes frames but sends no replies, so initialization never completes.
        mcu.setAnswering(false);
        createSDK("powapossdk/config.xml");
        // Wait until one frame has gone out, then check that the MCU still does not count as
        // connected.
        assertTrue(TSeriesMcu.await(() -> mcu.frames().size() == 1));
        assertFalse(pos.isMCUConnected());

        // These calls put no frames on the line, as the count of two below shows.
        pos.printText("Total");
        pos.openCashDrawer();
        pos.dispose();
        // Cleared so the @After method does not dispose a second time.
        pos = null;

        // the unbind's end command follows the firmware version request, and nothing came between
        assertTrue(TSeriesMcu.await(() -> mcu.frames().size() == 2));
        // Index 5 is the first byte after a five-byte header like PowaMsgHeader's.
        assertEquals(0x07, mcu.frames().get(1)[5]);
        // No initialization or print event ever arrived.
        assertTrue(events.isEmpty());
    }
}
