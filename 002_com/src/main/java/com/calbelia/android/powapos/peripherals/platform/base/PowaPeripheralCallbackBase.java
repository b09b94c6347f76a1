package com.calbelia.android.powapos.peripherals.platform.base;

import java.util.Map;

/**
 * Callback to communicate with Peripheral Devices
 */
public abstract class PowaPeripheralCallbackBase {

    /**
     * This callback is called when the MCU is initialized
     * @param result The result of the initialization
     */
    public abstract void onMCUInitialized(PowaPOSEnums.InitializedResult result);

    /**
     * This callback is called when the MCU firmware update process started
     */
    public abstract void onMCUFirmwareUpdateStarted();

    /**
     * This callback is called when the MCU firmware is in the update process
     * @param pProgress The progress of the update
     */
    public abstract void onMCUFirmwareUpdateProgress(int pProgress);

    /**
     * This callback is called when the MCU firmware update process is finished successfully
     */
    public abstract void onMCUFirmwareUpdateFinished();

    /**
     * This callback is called boot loader update process is started
     */
    public abstract void onMCUBootloaderUpdateStarted();

    /**
     * This callback is called when the MCU bootloader is in the update process
     * @param pProgress The progress of the update
     */
    public abstract void onMCUBootloaderUpdateProgress(int pProgress);

    /**
     * This callback is called when the MCU bootloader update process is finished successfully
     */
    public abstract void onMCUBootloaderUpdateFinished();

    /**
     * This callback is called when the MCU bootloader update process is failed
     * @param pError The error
     */
    public abstract void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError pError);

    /**
     * This callback is called when the system configuration values are loaded from the MCU
     * @param pSystemConfig The system configuration values
     */
    public abstract void onMCUSystemConfiguration(Map<String, String> pSystemConfig);

    /**
     * This callback is called when a USBCOM device is attached
     * @param usbcomPort The port that recognized the action
     */
    public abstract void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort usbcomPort);

    /**
     * This callback is called when a USBCOM device is detached
     * @param usbcomPort The port that recognized the action
     */
    public abstract void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort usbcomPort);

    /**
     * This callback is called when the status of the CashDrawer is received
     * @param pCashDrawerStatus The status of the cash drawer
     */
    public abstract void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus pCashDrawerStatus);

    /**
     * This callback is called when the status of the Rotation Sensor is received
     * @param pRotationSensorStatus The status of the rotation sensor
     */
    public abstract void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus pRotationSensorStatus);

    /**
     * This callback is called when the Scanner is initialize
     * @param result The result of the initialization
     */
    public abstract void onScannerInitialized(PowaPOSEnums.InitializedResult result);


    /**
     * This callback is called when the Scanner finished the reading of the barcode
     * @param pReadData The data read by the scanner
     */
    public abstract void onScannerRead(String pReadData);

    /**
     * This callback is called when the printing is over
     * @param result The result of the print job
     */
    public abstract void onPrintJobCompleted(PowaPOSEnums.PrintJobResult result);

    /**
     * This callback is called when data is received from USBCOM device
     * @param pData the data received from the device
     * @param usbcomPort The port that recognized the action
     */
    public abstract void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort usbcomPort, byte[] pData);
}
