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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What PowaPOS offers before any peripheral: its version, the remote log, and refusing calls. */
@RunWith(RobolectricTestRunner.class)
public class PowaPOSSdkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PowaPOS pos = new PowaPOS(context, new PowaPOSCallback() {});

    @Test
    public void tellsTheSdkVersion() {
        assertTrue(pos.getPowaPOSSDKVersion().matches("\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void postsTheLogToTheServerItIsSetUpWith() throws Exception {
        LogEndpoint endpoint = new LogEndpoint();
        try {
            PowaLog.getInstance().setupServer(context, endpoint.getUrl());
            PowaLog.getInstance().log("PowaPOSSdkTest", "Printer ready");
            assertTrue(TSeriesMcu.await(() -> endpoint.logs().contains("Printer ready")));
        } finally {
            PowaLog.getInstance().setupServer(context, "");
            endpoint.stop();
        }
    }

    @Test
    public void callsBeforeInitialisationThrow() {
        assertEquals("Printer has not been initialized. Invoke the addPeripheral method.",
                assertThrows(PowaException.class, () -> pos.printText("Total")).getMessage());
        assertThrows(PowaException.class, pos::openCashDrawer);
        assertThrows(PowaException.class, pos::requestMCUSystemConfiguration);
        assertThrows(PowaException.class, () -> pos.writeUSBData(PowaPOSEnums.PowaUSBCOMPort.USBCOM_1, new byte[1]));
        assertThrows(PowaException.class, () -> pos.openFTDIPort(PowaPOSEnums.PowaFTDIPort.FTDI_1));
        assertThrows(PowaException.class, pos::getScannerInformation);
    }
}
