package com.calbelia.android.sdk.powapos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIBaud;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIDataBits;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIParity;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIPort;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIStopBits;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.stubs.TSeriesMcu;

import java.io.ByteArrayOutputStream;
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

/** The jobs of the new PowaPOS on the T-Series MCU stand-in, from PowaPOS down to the USB host socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TSeriesMcu.ReadRequest.class)
public class PowaPOSTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private TSeriesMcu mcu;
    private PowaPOS pos;

    private final PowaPOSCallback callback = new PowaPOSCallback() {
        @Override public void onMCUInitialized(PowaPOSEnums.InitializedResult result) { events.add("MCU " + result); }
        @Override public void onFTDIDeviceAttached(PowaFTDIPort port) { events.add("attached " + port); }
        @Override public void onFTDIDeviceOpened(PowaFTDIPort port) { events.add("opened " + port); }
        @Override public void onFTDIPortConfiguration(PowaFTDIPort port, PowaFTDIBaud baud, PowaFTDIDataBits dataBits, PowaFTDIParity parity, PowaFTDIStopBits stopBits) {
            events.add(port + " " + baud + " " + dataBits + " " + parity + " " + stopBits);
        }
        @Override public void onFTDIReceivedData(PowaFTDIPort port, byte[] data) { events.add(port + " " + new String(data)); }
    };

    @Before
    public void initializeMCU() {
        mcu = TSeriesMcu.plugIn(context);
        pos = new PowaPOS(context, callback);
        pos.initializeMCU();
        assertTrue(TSeriesMcu.await(() -> events.contains("MCU SUCCESSFUL")));
    }

    @After
    public void dispose() {
        pos.dispose();
    }

    @Test
    public void ftdiPortCarriesSerialDataBothWays() {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        mcu.attachFtdiDevice(7, data -> {
            written.write(data, 0, data.length);
            return "ST,GS,  1.25kg\r\n".getBytes();
        });
        assertTrue(TSeriesMcu.await(() -> events.contains("attached FTDI_1")));

        pos.openFTDIPort(PowaFTDIPort.FTDI_1);
        pos.setFTDIPortConfiguration(PowaFTDIPort.FTDI_1, PowaFTDIBaud.BAUD_2400, PowaFTDIParity.EVEN, PowaFTDIStopBits.STOP_BITS_1, PowaFTDIDataBits.DATA_BITS_7);
        pos.requestFTDIPortConfiguration(PowaFTDIPort.FTDI_1);
        assertTrue(TSeriesMcu.await(() -> events.contains("FTDI_1 BAUD_2400 DATA_BITS_7 EVEN STOP_BITS_1")));
        assertTrue(events.contains("opened FTDI_1"));

        pos.writeFTDIData(PowaFTDIPort.FTDI_1, "W\r".getBytes());
        assertTrue(TSeriesMcu.await(() -> events.contains("FTDI_1 ST,GS,  1.25kg\r\n")));
        assertArrayEquals("W\r".getBytes(), written.toByteArray());
    }
}
