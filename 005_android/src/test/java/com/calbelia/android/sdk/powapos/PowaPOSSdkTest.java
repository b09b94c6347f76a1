/*
 * Robolectric tests of PowaPOS with no peripheral set up: the version string format, a receipt
 * printed on a plugged-in TSeriesMcu while the log is posted to a LogEndpoint, and the
 * PowaException thrown by calls made before initialisation.
 */
package com.calbelia.android.sdk.powapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.stubs.LogEndpoint;
import com.calbelia.android.stubs.TSeriesMcu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What PowaPOS offers before any peripheral: its version, the remote log, and refusing calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TSeriesMcu.ReadRequest.class)
public class PowaPOSSdkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This instance is never initialised, so the calls in callsBeforeInitialisationThrow fail. It
     * sets no callbacks.
     */
    private final PowaPOS pos = new PowaPOS(context, new PowaPOSCallback() {});

    @Test
    public void tellsTheSdkVersion() {
        // The version must be three groups of digits joined by dots. Two groups, or any suffix,
        // fails the match.
        assertTrue(pos.getPowaPOSSDKVersion().matches("\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void printsAReceiptWhilePostingTheLogToTheServerItIsSetUpWith() throws Exception {
        LogEndpoint endpoint = new LogEndpoint();
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        TSeriesMcu.plugIn(context);
        // A second PowaPOS is made here so that this test alone receives the MCU and print-job
        // callbacks.
        PowaPOS printing = new PowaPOS(context, new PowaPOSCallback() {
            @Override public void onMCUInitialized(PowaPOSEnums.InitializedResult result) { results.add(result); }
            @Override public void onPrintJobResult(PowaPOSEnums.PrintJobResult result) { results.add(result); }
        });
        try {
            PowaLog.getInstance().setupServer(context, endpoint.getUrl());
            printing.initializeMCU();
            // Printing starts only after the MCU has reported SUCCESSFUL initialisation.
            assertTrue(TSeriesMcu.await(() -> results.contains(PowaPOSEnums.InitializedResult.SUCCESSFUL)));
            printing.startReceipt();
            printing.printText("Coffee 2.50");
            printing.printReceipt();
            assertTrue(TSeriesMcu.await(() -> results.contains(PowaPOSEnums.PrintJobResult.SUCCESSFUL)));
            // the printer's sending thread logs each message before it sends it
            assertTrue(TSeriesMcu.await(() -> endpoint.logs().stream().anyMatch(log -> log.startsWith("Data to send:"))));
        } finally {
            // These finally steps run even if an assertion fails, so the log server setting, the
            // second PowaPOS and the endpoint do not carry into later tests.
            PowaLog.getInstance().setupServer(context, "");
            printing.dispose();
            endpoint.stop();
        }
    }

    @Test
    public void callsBeforeInitialisationThrow() {
        // Only the printer's exception message is checked. The other calls just have to throw
        // PowaException.
        assertEquals("Printer has not been initialized. Invoke the addPeripheral method.",
                assertThrows(PowaException.class, () -> pos.printText("Total")).getMessage());
        assertThrows(PowaException.class, pos::openCashDrawer);
        assertThrows(PowaException.class, pos::requestMCUSystemConfiguration);
        assertThrows(PowaException.class, () -> pos.writeUSBData(PowaPOSEnums.PowaUSBCOMPort.USBCOM_1, new byte[1]));
        assertThrows(PowaException.class, () -> pos.openFTDIPort(PowaPOSEnums.PowaFTDIPort.FTDI_1));
        assertThrows(PowaException.class, pos::getScannerInformation);
    }
}
