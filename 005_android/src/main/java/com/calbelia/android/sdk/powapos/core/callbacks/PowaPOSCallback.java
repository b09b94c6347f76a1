/*
 * Defines every event the SDK can report as an empty overridable method, grouped by source: the
 * MCU with its bootloader and firmware updates, printing, the cash drawer and rotation sensor, the
 * USB-COM, FTDI and HID ports, and the scanner. PowaPOSCallbackIntMgr forwards each event, with
 * unchanged arguments, to every registered PowaPOSCallbackInt subclass. Being abstract, the class
 * is used through a subclass, even though nothing here has to be implemented.
 */
package com.calbelia.android.sdk.powapos.core.callbacks;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaUSBDeviceInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * The events of the SDK, delivered on the main thread. Every method does nothing by default, so an
 * application overrides only the ones it needs.
 */
public abstract class PowaPOSCallback {

    public void onAlert(String title, String desc) {}

    public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {}

    public void onMCUConnectionStateChanged(PowaEnums.ConnectionState newState) {}

    public void onMCUSystemConfiguration(Map<String, String> configuration) {}

    public void onUSBDeviceInformation(boolean enabled, PowaUSBDeviceInfo deviceInfo) {}

    /**
     * Bootloader updates report started, progress and finished, plus this failure event carrying a
     * BootloaderUpdateError; firmware updates have the same three steps but no failure event of
     * their own here.
     */
    public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError error) {}

    public void onMCUBootloaderUpdateStarted() {}

    public void onMCUBootloaderUpdateProgress(int percentage) {}

    public void onMCUBootloaderUpdateFinished() {}

    public void onMCUFirmwareHistoryResult(PowaPOSEnums.PowaFirmwareHistoryResult result, ArrayList<PowaFirmwareInfo> data) {}

    public void onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult result, PowaFirmwareInfo data) {}

    /**
     * firmwareData is a byte array, the same type that PowaMCU.updateMCUFirmware takes.
     */
    public void onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult result, PowaFirmwareInfo firmwareInfo, byte[] firmwareData) {}

    public void onMCUFirmwareUpdateStarted() {}

    public void onMCUFirmwareUpdateProgress(int percentage) {}

    public void onMCUFirmwareUpdateFinished() {}

    public void onPrintJobResult(PowaPOSEnums.PrintJobResult result) {}

    public void onPrinterOutOfPaper() {}

    public void onCashDrawerAttached() {}

    public void onCashDrawerDetached() {}

    public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus value) {}

    public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus value) {}

    public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort type) {}

    public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort type) {}

    public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort port, byte[] receivedData) {}

    public void onFTDIDeviceAttached(PowaPOSEnums.PowaFTDIPort ftdiPort) {}

    public void onFTDIDeviceDetached(PowaPOSEnums.PowaFTDIPort ftdiPort) {}

    public void onFTDIDeviceOpened(PowaPOSEnums.PowaFTDIPort ftdiPort) {}

    /**
     * Reports baud, data bits, parity and stop bits, in that order.
     */
    public void onFTDIPortConfiguration(PowaPOSEnums.PowaFTDIPort ftdiPort, PowaPOSEnums.PowaFTDIBaud baud, PowaPOSEnums.PowaFTDIDataBits dataBits, PowaPOSEnums.PowaFTDIParity parity, PowaPOSEnums.PowaFTDIStopBits stopBits) {}

    public void onFTDIPortControlLineState(PowaPOSEnums.PowaFTDIPort ftdiPort, boolean rtsFlag, boolean dtrFlag, boolean rtsControl, boolean dtrControl) {}

    public void onFTDIReceivedData(PowaPOSEnums.PowaFTDIPort ftdiPort, byte[] receivedData) {}

    public void onHIDDeviceAttached(PowaPOSEnums.PowaHIDPort interfaceType, PowaPOSEnums.PowaHIDType type) {}

    public void onHIDDeviceDetached(PowaPOSEnums.PowaHIDPort interfaceType, PowaPOSEnums.PowaHIDType type) {}

    public void onHIDReceivedData(PowaPOSEnums.PowaHIDPort interfaceType, PowaPOSEnums.PowaHIDType type, byte[] receivedData) {}

    /**
     * PowaS10Scanner reports ERROR here after a socket error or a failed connection attempt, and
     * SUCCESSFUL once all its information requests are answered.
     */
    public void onScannerInitialized(PowaPOSEnums.InitializedResult result) {}

    public void onScannerConnectionStateChanged(PowaEnums.ConnectionState newState) {}

    /**
     * PowaS10Scanner calls both overloads for each barcode, bytes first, then a String built with
     * the platform default charset, so overriding both delivers every read twice.
     */
    public void onScannerRead(byte[] data) {}

    public void onScannerRead(String data) {}
}
