/*
 * Fans each SDK event out from the drivers to the listeners in the inherited listeners collection,
 * through a single lazily created instance. Every method copies the collection into a new
 * ArrayList and calls the matching PowaPOSCallback method on each element in order. The arguments
 * are passed unchanged, so the same array, map or list object reaches every listener. A listener
 * that throws stops delivery to the rest, since nothing here catches.
 */
package com.calbelia.android.sdk.powapos.core.callbacks;

import com.calbelia.android.powapos.common.base.PowaCallbackIntMgr;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaUSBDeviceInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * Passes each SDK event from the drivers to every registered PowaPOSCallbackInt.
 */
public final class PowaPOSCallbackIntMgr extends PowaCallbackIntMgr<PowaPOSCallbackInt> {

    /**
     * Created on the first getInstance call and never replaced afterwards, so every driver
     * reporting events shares one listener collection.
     */
    private static PowaPOSCallbackIntMgr instance;

    /**
     * Private, leaving getInstance as the only source of the manager.
     */
    private PowaPOSCallbackIntMgr() {
    }

    /**
     * Synchronized on the class so two threads making the first call cannot each build their own
     * instance; the lock is also taken on every later call.
     */
    public static synchronized PowaPOSCallbackIntMgr getInstance() {
        if (instance == null) {
            instance = new PowaPOSCallbackIntMgr();
        }
        return instance;
    }

    public void onAlert(String title, String desc) {
        // Iterating a snapshot means a listener that registers or unregisters from inside its
        // callback changes the collection, not this loop; such a change applies from the next
        // event.
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onAlert(title, desc);
        }
    }

    /**
     * A null result is passed through like any other value.
     */
    public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUInitialized(result);
        }
    }

    /**
     * No comparison with an earlier state is made here, so a driver that calls twice with the same
     * state produces two events.
     */
    public void onMCUConnectionStateChanged(PowaEnums.ConnectionState newState) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUConnectionStateChanged(newState);
        }
    }

    /**
     * The configuration map is handed over as is, so a listener that modifies it changes what
     * later listeners see.
     */
    public void onMCUSystemConfiguration(Map<String, String> configuration) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUSystemConfiguration(configuration);
        }
    }

    public void onUSBDeviceInformation(boolean enabled, PowaUSBDeviceInfo deviceInfo) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onUSBDeviceInformation(enabled, deviceInfo);
        }
    }

    /**
     * Failure has its own event, and nothing here stops later progress or finished events from
     * still being delivered.
     */
    public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError error) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUBootloaderUpdateFailed(error);
        }
    }

    public void onMCUBootloaderUpdateStarted() {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUBootloaderUpdateStarted();
        }
    }

    /**
     * The percentage is passed without any range check, and the manager keeps no record of whether
     * started or finished came first.
     */
    public void onMCUBootloaderUpdateProgress(int percentage) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUBootloaderUpdateProgress(percentage);
        }
    }

    public void onMCUBootloaderUpdateFinished() {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUBootloaderUpdateFinished();
        }
    }

    /**
     * The data list is shared, not copied, across listeners.
     */
    public void onMCUFirmwareHistoryResult(PowaPOSEnums.PowaFirmwareHistoryResult result, ArrayList<PowaFirmwareInfo> data) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUFirmwareHistoryResult(result, data);
        }
    }

    public void onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult result, PowaFirmwareInfo data) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUAvailableFirmwareResult(result, data);
        }
    }

    /**
     * firmwareData is the same array for every listener, so a listener that keeps or changes it
     * affects the others unless it copies it first.
     */
    public void onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult result, PowaFirmwareInfo firmwareInfo, byte[] firmwareData) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUFirmwareDownloaded(result, firmwareInfo, firmwareData);
        }
    }

    public void onMCUFirmwareUpdateStarted() {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUFirmwareUpdateStarted();
        }
    }

    public void onMCUFirmwareUpdateProgress(int percentage) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUFirmwareUpdateProgress(percentage);
        }
    }

    public void onMCUFirmwareUpdateFinished() {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onMCUFirmwareUpdateFinished();
        }
    }

    /**
     * Results are forwarded one per call, with no queue and no ordering relative to other printer
     * events.
     */
    public void onPrintJobResult(PowaPOSEnums.PrintJobResult result) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onPrintJobResult(result);
        }
    }

    public void onPrinterOutOfPaper() {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onPrinterOutOfPaper();
        }
    }

    public void onCashDrawerAttached() {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onCashDrawerAttached();
        }
    }

    public void onCashDrawerDetached() {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onCashDrawerDetached();
        }
    }

    public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus value) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onRotationSensorStatus(value);
        }
    }

    public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus value) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onCashDrawerStatus(value);
        }
    }

    /**
     * Attach and detach events keep no record of which ports are attached, so a detach without a
     * prior attach is still forwarded.
     */
    public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort type) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onUSBDeviceAttached(type);
        }
    }

    public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort type) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onUSBDeviceDetached(type);
        }
    }

    /**
     * receivedData reaches each listener as the same array; the FTDI and HID data methods below
     * behave the same way.
     */
    public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort port, byte[] receivedData) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onUSBReceivedData(port, receivedData);
        }
    }

    public void onFTDIDeviceAttached(PowaPOSEnums.PowaFTDIPort ftdiPort) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onFTDIDeviceAttached(ftdiPort);
        }
    }

    public void onFTDIDeviceDetached(PowaPOSEnums.PowaFTDIPort ftdiPort) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onFTDIDeviceDetached(ftdiPort);
        }
    }

    public void onFTDIDeviceOpened(PowaPOSEnums.PowaFTDIPort ftdiPort) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onFTDIDeviceOpened(ftdiPort);
        }
    }

    /**
     * The parameter order follows PowaPOSCallback: baud, data bits, parity, stop bits.
     */
    public void onFTDIPortConfiguration(PowaPOSEnums.PowaFTDIPort ftdiPort, PowaPOSEnums.PowaFTDIBaud baud, PowaPOSEnums.PowaFTDIDataBits dataBits, PowaPOSEnums.PowaFTDIParity parity, PowaPOSEnums.PowaFTDIStopBits stopBits) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onFTDIPortConfiguration(ftdiPort, baud, dataBits, parity, stopBits);
        }
    }

    public void onFTDIPortControlLineState(PowaPOSEnums.PowaFTDIPort ftdiPort, boolean rtsFlag, boolean dtrFlag, boolean rtsControl, boolean dtrControl) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onFTDIPortControlLineState(ftdiPort, rtsFlag, dtrFlag, rtsControl, dtrControl);
        }
    }

    public void onFTDIReceivedData(PowaPOSEnums.PowaFTDIPort ftdiPort, byte[] receivedData) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onFTDIReceivedData(ftdiPort, receivedData);
        }
    }

    /**
     * The HID events carry both the port and the device type, forwarded in that order.
     */
    public void onHIDDeviceAttached(PowaPOSEnums.PowaHIDPort interfaceType, PowaPOSEnums.PowaHIDType type) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onHIDDeviceAttached(interfaceType, type);
        }
    }

    public void onHIDDeviceDetached(PowaPOSEnums.PowaHIDPort interfaceType, PowaPOSEnums.PowaHIDType type) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onHIDDeviceDetached(interfaceType, type);
        }
    }

    public void onHIDReceivedData(PowaPOSEnums.PowaHIDPort interfaceType, PowaPOSEnums.PowaHIDType type, byte[] receivedData) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onHIDReceivedData(interfaceType, type, receivedData);
        }
    }

    public void onScannerInitialized(PowaPOSEnums.InitializedResult result) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onScannerInitialized(result);
        }
    }

    /**
     * PowaS10Scanner calls this only when its state actually changes, since its
     * updateConnectionState returns early on an equal state.
     */
    public void onScannerConnectionStateChanged(PowaEnums.ConnectionState newState) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onScannerConnectionStateChanged(newState);
        }
    }

    /**
     * For each barcode PowaS10Scanner calls this byte overload first and the String overload right
     * after, so a listener overriding both hears every read twice.
     */
    public void onScannerRead(byte[] data) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onScannerRead(data);
        }
    }

    /**
     * Delivered separately from the byte form; a listener sees the two as unrelated calls.
     */
    public void onScannerRead(String data) {
        for (PowaPOSCallbackInt listener : new ArrayList<>(listeners)) {
            listener.onScannerRead(data);
        }
    }
}
