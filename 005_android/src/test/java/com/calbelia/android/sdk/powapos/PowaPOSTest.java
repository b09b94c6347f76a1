package com.calbelia.android.sdk.powapos;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIBaud;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIDataBits;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIParity;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIPort;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIStopBits;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaHIDPort;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaHIDType;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaUSBCOMPort;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaPrinterSettingsInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaUSBDeviceInfo;
import com.calbelia.android.stubs.FirmwareSite;
import com.calbelia.android.stubs.TSeriesMcu;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The T-Series jobs of the new PowaPOS on the MCU stand-in, from PowaPOS down to the USB host socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TSeriesMcu.ReadRequest.class)
public class PowaPOSTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private TSeriesMcu mcu;
    private PowaPOS pos;
    private byte[] downloaded;
    private Map<String, String> configuration;

    private final PowaPOSCallback callback = new PowaPOSCallback() {
        @Override public void onMCUInitialized(PowaPOSEnums.InitializedResult result) { events.add("MCU " + result); }
        @Override public void onMCUConnectionStateChanged(PowaEnums.ConnectionState state) { events.add("MCU " + state); }
        @Override public void onMCUSystemConfiguration(Map<String, String> configuration) { PowaPOSTest.this.configuration = configuration; }
        @Override public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status) { events.add("rotation " + status); }
        @Override public void onUSBDeviceInformation(boolean enabled, PowaUSBDeviceInfo info) { events.add("USB port " + enabled + (info == null ? "" : " " + info.getVendorId() + ":" + info.getProductId())); }
        @Override public void onPrintJobResult(PowaPOSEnums.PrintJobResult result) { events.add("print " + result); }
        @Override public void onPrinterOutOfPaper() { events.add("out of paper"); }
        @Override public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status) { events.add("drawer " + status); }
        @Override public void onCashDrawerAttached() { events.add("drawer attached"); }
        @Override public void onCashDrawerDetached() { events.add("drawer detached"); }
        @Override public void onMCUFirmwareHistoryResult(PowaPOSEnums.PowaFirmwareHistoryResult result, ArrayList<PowaFirmwareInfo> history) {
            events.add("history " + result + (history == null ? "" : " " + history.size()));
        }
        @Override public void onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult result, PowaFirmwareInfo info) {
            events.add("available " + result + (info == null ? "" : " " + info.getVersion()));
        }
        @Override public void onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult result, PowaFirmwareInfo info, byte[] data) {
            downloaded = data;
            events.add("downloaded " + result + (info == null ? "" : " " + info.getVersion()));
        }
        @Override public void onMCUFirmwareUpdateStarted() { events.add("firmware started"); }
        @Override public void onMCUFirmwareUpdateProgress(int percentage) { events.add("firmware " + percentage + "%"); }
        @Override public void onMCUFirmwareUpdateFinished() { events.add("firmware updated"); }
        @Override public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError error) { events.add("bootloader " + error); }
        @Override public void onMCUBootloaderUpdateStarted() { events.add("bootloader started"); }
        @Override public void onMCUBootloaderUpdateFinished() { events.add("bootloader updated"); }
        @Override public void onUSBDeviceAttached(PowaUSBCOMPort port) { events.add("attached " + port); }
        @Override public void onUSBDeviceDetached(PowaUSBCOMPort port) { events.add("detached " + port); }
        @Override public void onUSBReceivedData(PowaUSBCOMPort port, byte[] data) { events.add(port + " " + new String(data)); }
        @Override public void onFTDIDeviceAttached(PowaFTDIPort port) { events.add("attached " + port); }
        @Override public void onFTDIDeviceOpened(PowaFTDIPort port) { events.add("opened " + port); }
        @Override public void onFTDIPortConfiguration(PowaFTDIPort port, PowaFTDIBaud baud, PowaFTDIDataBits dataBits, PowaFTDIParity parity, PowaFTDIStopBits stopBits) {
            events.add(port + " " + baud + " " + dataBits + " " + parity + " " + stopBits);
        }
        @Override public void onFTDIReceivedData(PowaFTDIPort port, byte[] data) { events.add(port + " " + new String(data)); }
        @Override public void onHIDDeviceAttached(PowaHIDPort port, PowaHIDType type) { events.add("attached " + port + " " + type); }
        @Override public void onHIDReceivedData(PowaHIDPort port, PowaHIDType type, byte[] data) { events.add(port + " " + type + " " + data.length); }
    };

    @Before
    public void initializeMCU() {
        mcu = TSeriesMcu.plugIn(context);
        pos = new PowaPOS(context, callback);
        pos.initializeMCU();
        // initialised once the firmware, hardware and serial are read; then the rotation sensor is asked
        assertTrue(TSeriesMcu.await(() -> events.containsAll(List.of("MCU SUCCESSFUL", "rotation PRIMARY"))));
    }

    @After
    public void dispose() {
        pos.dispose();
    }

    private static Bitmap blackBar() {
        Bitmap bar = Bitmap.createBitmap(576, 8, Bitmap.Config.ARGB_8888);
        bar.eraseColor(Color.BLACK);
        return bar;
    }

    @Test
    public void printsAReceiptWithTextImagesBarCodesAndSettings() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blackBar().compress(Bitmap.CompressFormat.PNG, 100, png);

        pos.setPrinterSettings(new PowaPrinterSettingsInfo());
        pos.startReceipt();
        pos.setCodePage(PowaPOSEnums.PowaCodePage.CP_USA);
        pos.setFont(PowaPOSEnums.PowaPrintFont.FONT_B);
        pos.setFormat(PowaPOSEnums.PowaPrintFormat.BOLD);
        pos.printText("Coffee 2.50");
        pos.printImage(blackBar());
        pos.printImage(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        pos.printBarCode(PowaPOSEnums.PowaPrintBarCodeType.JAN_EAN_13, "4006381333931");
        pos.printQRCode(PowaPOSEnums.PowaQRCodeMagnification.X4, PowaPOSEnums.PowaQRCodeErrorCorrection.MEDIUM,
                PowaPOSEnums.PowaQRCodeMode.LATIN_JAPANESE_8BIT, "Order 42");
        pos.printData(new byte[] {0x1B, 0x64, 0x03});
        pos.printReceipt();

        assertTrue(TSeriesMcu.await(() -> events.contains("print SUCCESSFUL")));
        String printed = new String(mcu.printerData(), ISO_8859_1);
        // settings (GS h: bar code height 162), code page, font B, bold, then the text, a character and 0x00 each
        assertTrue(printed.contains("\u001dh\u00a2"));
        assertTrue(printed.contains("\u001bt\u0000\u001bM\u0001\u001b!\u0008C\0o\0f\0f\0e\0e\0 \0002\0.\0005\0000\0\n\0"));
        // both images as 8 black rows at speed ESC s 3, the bar code (check digit left to the printer), the QR code, the data
        String rows = "\u001bs\u0003\u001b*a\u0008\u0000" + "\u00ff".repeat(72 * 8);
        assertEquals(3, printed.split(Pattern.quote(rows), -1).length);
        assertTrue(printed.contains("\u001dkC\r400638133393\0"));
        assertTrue(printed.contains("\u001dk\u0080\u002c\0\0\u0007\u0004\0\u0008Order 42"));
        assertTrue(printed.contains("\u001bd\u0003\u001cr1"));
        assertEquals(1, events.stream().filter(e -> e.startsWith("print")).count());
    }

    @Test
    public void outOfPaperStopsThePrinterUntilThePaperIsBack() {
        mcu.setPaperOut(true);
        assertTrue(TSeriesMcu.await(() -> events.contains("print ERROR_OUT_OF_PAPER")));
        assertTrue(events.contains("out of paper"));

        mcu.setPaperOut(false);
        assertTrue(TSeriesMcu.await(() -> events.contains("print READY")));
        // 248 bytes and the job's end, FS r 1, go out in frames of 255 and 6 bytes: the end is split
        pos.printData(new byte[248]);
        assertTrue(TSeriesMcu.await(() -> events.contains("print SUCCESSFUL")));
    }

    @Test
    public void aPrintJobWithNoStatusReplyTimesOutAfterEightSeconds() {
        // a receipt is one job: once it is printed, nothing is left in the queue
        pos.startReceipt();
        pos.printText("Coffee 2.50");
        pos.printReceipt();
        assertTrue(TSeriesMcu.await(() -> events.contains("print SUCCESSFUL")));
        events.clear();
        ShadowLog.clear();
        mcu.setPrinterHung(true);
        pos.printText("Tea 1.80");
        // the job's last chunk is acknowledged: the SDK starts waiting for the status
        assertTrue(TSeriesMcu.await(() -> ShadowLog.getLogsForTag("powa").stream().anyMatch(log -> log.msg.contains("STARTING"))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("print")));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(events.contains("print ERROR_HARDWARE"));
    }

    @Test
    public void opensTheCashDrawerAndReportsItsStatusAndPlugging() {
        pos.openCashDrawer();
        pos.requestCashDrawerStatus();
        assertTrue(TSeriesMcu.await(() -> events.contains("drawer OPEN")));
        assertEquals(1, mcu.drawerOpenings());

        mcu.detachDevice(2);
        mcu.attachDevice(2);
        assertTrue(TSeriesMcu.await(() -> events.contains("drawer attached")));
        assertTrue(events.indexOf("drawer detached") < events.indexOf("drawer attached"));
    }

    @Test
    public void reportsTheMcuInformationConfigurationAndRotation() {
        assertEquals("2.0.0.1", pos.getMCUInformation().get(0).firmwareVersion);
        assertEquals("T25-000001", pos.getMCUInformation().get(0).serialNumber);
        assertFalse(pos.isMCUFirmwareDownloadNeeded());

        mcu.attachDevice(PowaPOSEnums.PowaPort.USB_EXTERNAL_1.getValue(), 0x05E0, 0x1200);
        mcu.setRotated(true);
        pos.requestMCUSystemConfiguration();
        assertTrue(TSeriesMcu.await(() -> configuration != null));
        assertEquals(Map.of("", "true", "Printer", "true", "Cash Drawer", "true", "Rotation Sensor", "ROTATED",
                "USB Internal", "false", "USB External 1", "true", "USB External 2", "false"), configuration);

        events.clear();
        pos.requestMCURotationSensorStatus();
        assertTrue(TSeriesMcu.await(() -> events.contains("rotation ROTATED")));

        pos.getMCU().requestUSBDeviceInformation(PowaPOSEnums.PowaPort.USB_EXTERNAL_1);
        assertTrue(TSeriesMcu.await(() -> events.contains("USB port true " + 0x05E0 + ":" + 0x1200)));
        pos.getMCU().requestUSBDeviceInformation(PowaPOSEnums.PowaPort.USB_INTERNAL);
        assertTrue(TSeriesMcu.await(() -> events.contains("USB port false")));
    }

    @Test
    public void resetRestartsTheMcuWhoseDroppedLinkIsReportedAndRecovered() {
        events.clear();
        pos.resetMCU();
        assertTrue(TSeriesMcu.await(() -> events.contains("MCU DISCONNECTED")));
        assertTrue(TSeriesMcu.await(() -> events.contains("MCU SUCCESSFUL")));
        assertEquals(List.of("MCU DISCONNECTED", "MCU CONNECTED", "MCU SUCCESSFUL"), events.subList(0, 3));
    }

    @Test
    public void downloadsTheFirmwareFromTheSiteAndUpdatesTheMcuAndItsBootloader() throws Exception {
        byte[] image = new byte[450];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        FirmwareSite site = new FirmwareSite();
        try {
            site.publish("2.0.0.1", "installed", new byte[300]);
            site.publish("2.0.0.2", "fixes", image);
            pos.getMCU().requestMCUFirmwareHistory(site.getUrl());
            pos.getMCU().checkMCUAvailableFirmware(site.getUrl());
            pos.getMCU().downloadMCUFirmware(site.getUrl());
            assertTrue(TSeriesMcu.await(() -> events.contains("downloaded SUCCESSFUL 2.0.0.2")));
            assertTrue(TSeriesMcu.await(() -> events.contains("history SUCCESSFUL 2") && events.contains("available AVAILABLE 2.0.0.2")));
        } finally {
            site.stop();
        }
        assertArrayEquals(image, downloaded);

        pos.updateMCUFirmware(downloaded);
        assertTrue(TSeriesMcu.await(() -> events.contains("firmware updated")));
        assertTrue(events.containsAll(List.of("firmware 66%", "firmware 100%")));
        assertFalse(events.contains("firmware 0%"));
        assertArrayEquals(image, mcu.firmware());

        byte[] bootloader = new byte[64];
        bootloader[0] = 0x42;
        pos.updateMCUBootloader(bootloader);
        assertTrue(TSeriesMcu.await(() -> events.contains("bootloader UPDATE_NOT_ALLOWED")));
        pos.unlockBootloaderUpdate();
        pos.updateMCUBootloader(bootloader);
        assertTrue(TSeriesMcu.await(() -> events.contains("bootloader updated")));
        assertTrue(events.contains("bootloader started"));
        assertArrayEquals(bootloader, mcu.firmware());
    }

    @Test
    public void otherCommandsWaitWhileTheFirmwareUpdates() {
        pos.updateMCUFirmware(new byte[450]);
        assertTrue(TSeriesMcu.await(() -> events.contains("firmware started")));
        pos.requestMCUSystemConfiguration();
        assertTrue(TSeriesMcu.await(() -> events.contains("firmware updated")));
        assertEquals(null, configuration);
    }

    @Test
    public void aFirmwareSiteThatIsDownIsAConnectionError() throws Exception {
        FirmwareSite site = new FirmwareSite();
        site.stop();
        pos.getMCU().requestMCUFirmwareHistory(site.getUrl());
        pos.getMCU().checkMCUAvailableFirmware(site.getUrl());
        pos.getMCU().downloadMCUFirmware(site.getUrl());
        assertTrue(TSeriesMcu.await(() -> events.containsAll(List.of("history CONNECTION_ERROR",
                "available CONNECTION_ERROR", "downloaded CONNECTION_ERROR"))));
    }

    @Test
    public void usbComPortCarriesDataBothWays() {
        mcu.sendEvent(0, 8, 5);
        assertTrue(TSeriesMcu.await(() -> events.contains("attached USBCOM_1")));

        pos.writeUSBData(PowaUSBCOMPort.USBCOM_1, "PING".getBytes());
        mcu.sendEvent(5, 'P', 'O', 'N', 'G');
        assertTrue(TSeriesMcu.await(() -> events.contains("USBCOM_1 PONG")));
        assertArrayEquals("PING".getBytes(), mcu.usbComData(5));

        mcu.sendEvent(0, 9, 5);
        assertTrue(TSeriesMcu.await(() -> events.contains("detached USBCOM_1")));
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

    @Test
    public void hidPortReportsItsDeviceAndReports() {
        mcu.sendEvent(10, 0x08, 1);
        mcu.sendEvent(10, 0x00, 1, 0, 0, 0x04, 0, 0, 0, 0, 0);
        assertTrue(TSeriesMcu.await(() -> events.contains("HID_1 KEYBOARD 8")));
        assertTrue(events.contains("attached HID_1 KEYBOARD"));
    }
}
