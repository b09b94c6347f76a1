/*
 * Single point through which an app reaches the POS peripherals. The constructor registers an
 * internal listener with the shared PowaPeripheralCallbackIntMgr, and that listener relays each
 * driver event unchanged to the app's PowaPeripheralCallback. addPeripheral files each driver
 * under every role interface it implements and connects it; the MCU, printer, cash drawer and
 * scanner methods check their role field, throw PowaException when it is null, and otherwise
 * delegate to the driver. dispose unregisters the listener and disconnects every added device.
 */
package com.calbelia.android.powapos.peripherals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.powapos.common.base.PowaDevice;
import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.powapos.peripherals.platform.base.PowaCashDrawer;
import com.calbelia.android.powapos.peripherals.platform.base.PowaMCU;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallback;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallbackInt;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallbackIntMgr;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPrinter;
import com.calbelia.android.powapos.peripherals.platform.base.PowaScanner;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaDeviceInfo;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaScannerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PowaPOS {
    private final static String TAG = "PowaPOS";
    /**
     * Set only in the constructor here; when null, each relay below skips the call, so driver
     * events are dropped.
     */
    protected PowaPeripheralCallback peripheralExternalEvents;
    protected Context activity;
    /**
     * Role fields set by addPeripheral; a device implementing several role interfaces fills each
     * matching field, and a later device of the same role replaces the earlier one in its field.
     */
    protected PowaMCU mcu;
    protected PowaPrinter printer;
    protected PowaCashDrawer cashDrawer;
    protected PowaScanner scanner;
    /**
     * Each device passed to addPeripheral in order, replaced ones included; a device added twice
     * appears twice and is connected and later disconnected twice.
     */
    protected List<PowaDevice> peripherals;
    /**
     * Each override passes its arguments straight to the app callback on the calling thread, with
     * no copying or checks, so the app gets exactly what the drivers reported.
     */
    protected PowaPeripheralCallbackInt peripheralInternalEvents = new PowaPeripheralCallbackInt(
            "PowaPosSDKListener") {
        @Override
        public void onMCUBootloaderUpdateFailed(
                PowaPOSEnums.BootloaderUpdateError error) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUBootloaderUpdateFailed(error);
            }
        }

        @Override
        public void onMCUBootloaderUpdateStarted() {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUBootloaderUpdateStarted();
            }
        }

        @Override
        public void onMCUBootloaderUpdateProgress(int progress) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUBootloaderUpdateProgress(progress);
            }
        }

        @Override
        public void onMCUBootloaderUpdateFinished() {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUBootloaderUpdateFinished();
            }
        }

        @Override
        public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort portName,
                                      byte[] data) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onUSBReceivedData(portName, data);
            }
        }

        // Relayed like the others; PowaPOS keeps no record of the result, so isMCUConnected asks
        // the driver rather than relying on this event.
        @Override
        public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUInitialized(result);
            }
        }

        @Override
        public void onMCUFirmwareUpdateStarted() {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUFirmwareUpdateStarted();
            }
        }

        @Override
        public void onMCUFirmwareUpdateProgress(int progress) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUFirmwareUpdateProgress(progress);
            }
        }

        @Override
        public void onMCUFirmwareUpdateFinished() {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUFirmwareUpdateFinished();
            }
        }

        @Override
        public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onCashDrawerStatus(status);
            }
        }

        @Override
        public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onRotationSensorStatus(status);
            }
        }

        @Override
        public void onScannerInitialized(
                PowaPOSEnums.InitializedResult status) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onScannerInitialized(status);
            }
        }

        @Override
        public void onPrintJobCompleted(
                PowaPOSEnums.PrintJobResult result) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onPrintJobCompleted(result);
            }
        }

        @Override
        public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort portName) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onUSBDeviceAttached(portName);
            }
        }

        @Override
        public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort portName) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onUSBDeviceDetached(portName);
            }
        }

        @Override
        public void onMCUSystemConfiguration(Map<String, String> data) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUSystemConfiguration(data);
            }
        }

        @Override
        public void onScannerRead(String data) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onScannerRead(data);
            }
        }

    };

    /**
     * Registers the listener at once, so relaying starts before any peripheral is added; nothing
     * in this class but dispose removes it.
     */
    public PowaPOS(Context activity, PowaPeripheralCallback peripheralCallback) {
        this.activity = activity;
        this.peripheralExternalEvents = peripheralCallback;
        this.peripherals = new ArrayList<PowaDevice>();
        PowaPeripheralCallbackIntMgr.getInstance().addListener(
                peripheralInternalEvents);
    }

    /**
     * Re-sends USB accessory or device attach intents through LocalBroadcastManager so receivers
     * registered there in this process see them; other actions are ignored, and an intent with no
     * action throws NullPointerException.
     */
    public static void onNewIntent(Context context, Intent intent) {
        if (intent.getAction().equals(
                UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                || intent.getAction().equals(
                UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Unregisters first, then disconnects each device in the order added; role fields and the list
     * are not cleared, so role methods still pass their null checks afterwards.
     */
    public void dispose() {
        PowaPeripheralCallbackIntMgr.getInstance().removeListener(
                peripheralInternalEvents);

        for (PowaDevice p : peripherals) {
            p.disconnect();
        }
    }

    /**
     * Separate ifs, not else-ifs, so one device can fill several roles. connect runs after the
     * device is filed and listed, so if it throws the device stays registered.
     */
    public void addPeripheral(PowaDevice peripheral) {
        if (peripheral instanceof PowaPrinter) {
            printer = (PowaPrinter) peripheral;
        }
        if (peripheral instanceof PowaCashDrawer) {
            cashDrawer = (PowaCashDrawer) peripheral;
        }
        if (peripheral instanceof PowaScanner) {
            scanner = (PowaScanner) peripheral;
        }
        if (peripheral instanceof PowaMCU) {
            mcu = (PowaMCU) peripheral;
        }

        peripherals.add(peripheral);
        peripheral.connect();
    }

    public PowaMCU getMCU() {
        return mcu;
    }

    /**
     * Throws PowaException with an empty message when there is no MCU; otherwise tells whether
     * the MCU is connected.
     */
    public boolean isMCUConnected() {
        if (mcu == null) {
            throw new PowaException(TAG,
                    "");
        }

        return mcu.isConnected();
    }

    /**
     * addPeripheral has already called connect once on this driver, so this is a second call; with
     * no MCU it throws with an empty message.
     */
    public void initializeMCU() {
        if (mcu == null) {
            throw new PowaException(TAG,
                    "");
        }

        this.mcu.connect();
    }

    /**
     * This and the MCU methods below throw PowaException with MCU has not been initialized when no
     * MCU was added, which here means addPeripheral never got a PowaMCU, and otherwise hand their
     * arguments to the driver unchanged.
     */
    public List<PowaDeviceInfo> getMCUInformation() {
        if (mcu == null) {
            throw new PowaException(TAG,
                    "MCU has not been initialized.");
        }

        return mcu.getInformation();
    }

    /**
     * The answer comes from the driver; this class keeps no firmware state of its own.
     */
    public boolean isMCUFirmwareDownloadNeeded() {
        if (mcu == null) {
            throw new PowaException(TAG,
                    "MCU has not been initialized.");
        }

        return mcu.isFirmwareDownloadNeeded();
    }

    public void requestMCUSystemConfiguration() {
        if (mcu == null) {
            throw new PowaException(TAG,
                    "MCU has not been initialized.");
        }

        mcu.requestSystemConfiguration();
    }

    public void resetMCU() {

        if (mcu == null) {
            throw new PowaException(TAG,
                    "MCU has not been initialized.");
        }

        mcu.resetAIO();
    }

    public void updateMCUFirmware(byte[] newFirmware) {
        if (mcu == null) {
            throw new PowaException(TAG,
                    "MCU has not been initialized.");
        }

        mcu.updateFirmware(newFirmware);
    }

    public void updateMCUBootloader(byte[] newFirmware) {
        if (mcu == null) {
            throw new PowaException(TAG,
                    "MCU has not been initialized.");
        }

        mcu.updateBootloader(newFirmware);
    }

    public void requestMCURotationSensorStatus() {
        if (mcu == null) {
            throw new PowaException(TAG,
                    "MCU has not been initialized.");
        }

        mcu.requestRotationSensorStatus();
    }

    /**
     * USB port writes go through the MCU, so they throw when setup found no MCU even if a printer
     * or cash drawer was added.
     */
    public void writeUSBData(PowaPOSEnums.PowaUSBCOMPort portName,
                             byte[] data) {
        if (mcu == null) {
            throw new PowaException(TAG,
                    "MCU has not been initialized.");
        }

        mcu.writeUSBData(portName, data);
    }

    public PowaPrinter getPrinter() {
        return printer;
    }

    /**
     * Printer methods throw when no PowaPrinter was added; setupSDK adds a separate printer only
     * when no MCU driver was created, so with an MCU this works only if the MCU driver itself
     * implements PowaPrinter.
     */
    public void printText(String data) throws PowaException {
        if (printer == null) {
            throw new PowaException(TAG,
                    "Printer has not been initialized.");
        }

        printer.printText(data);
    }

    /**
     * Checks the printer before touching the bitmap, so a missing printer throws whatever bitmap
     * is passed.
     */
    public void printImage(Bitmap bitmap) {
        if (printer == null) {
            throw new PowaException(TAG,
                    "Printer has not been initialized.");
        }

        printer.printImage(bitmap);
    }

    public PowaCashDrawer getCashDrawer() {
        return cashDrawer;
    }

    /**
     * Cash drawer methods follow the same check; as with the printer, setupSDK adds a separate
     * drawer only when there is no MCU.
     */
    public void openCashDrawer() {
        if (this.cashDrawer == null) {
            throw new PowaException(TAG,
                    "Cash Drawer has not been initialized.");
        }

        this.cashDrawer.openCashDrawer();
    }

    public void requestCashDrawerStatus() {
        if (cashDrawer == null) {
            throw new PowaException(TAG,
                    "Cash Drawer has not been initialized.");
        }

        cashDrawer.requestCashDrawerStatus();
    }

    /**
     * Calls connect a second time on the scanner that addPeripheral already connected.
     */
    public void initializeScanner() {
        if (scanner == null) {
            throw new PowaException(TAG,
                    "Scanner has not been initialized.");
        }

        scanner.connect();
    }

    /**
     * Scanner methods throw Scanner has not been initialized when no PowaScanner was added;
     * setupSDK adds the scanner whether or not an MCU exists.
     */
    public PowaScannerInfo getScannerInformation() {
        if (scanner == null) {
            throw new PowaException(TAG,
                    "Scanner has not been initialized.");
        }

        return scanner.getInformation();
    }

    /**
     * Returns null rather than throwing when no scanner was added, as getMCU, getPrinter and
     * getCashDrawer do.
     */
    public PowaScanner getScanner() {
        return this.scanner;
    }

    /**
     * Returns the list the driver builds; its entries are the PowaDeviceObject values
     * selectScanner takes.
     */
    public List<PowaDeviceObject> getAvailableScanners() {
        if (scanner == null) {
            throw new PowaException(TAG,
                    "Scanner has not been initialized.");
        }

        return scanner.getAvailableDevices();
    }

    /**
     * The object goes to the driver unchanged; nothing here checks that it came from
     * getAvailableScanners.
     */
    public void selectScanner(PowaDeviceObject deviceObject) {
        if (scanner == null) {
            throw new PowaException(TAG,
                    "Scanner has not been initialized.");
        }

        scanner.selectDevice(deviceObject);
    }
}
