package com.calbelia.android.powapos.peripherals.platform.base;

import com.calbelia.android.powapos.common.base.PowaCallbackIntMgr;

import java.util.Map;

/**
 * Handles callbacks of the PowaPeripherals
 */
public final class PowaPeripheralCallbackIntMgr extends PowaCallbackIntMgr<PowaPeripheralCallbackInt> {

    /**
     * Lazily created singleton; getInstance has no synchronization, so two threads calling it
     * first at the same time may each build an instance.
     */
    private static PowaPeripheralCallbackIntMgr instance;

    private PowaPeripheralCallbackIntMgr(){
        // Starts the inherited listener state fresh each time an instance is built.
        reset();
    }

    /**
     * @return instance of the singleton
     */
    public static PowaPeripheralCallbackIntMgr getInstance(){
        if(instance == null) {
            instance = new PowaPeripheralCallbackIntMgr();
        }
        return instance;
    }

    /**
     * This callback is called when the status of the CashDrawer is received
     *
     * @param pCashDrawerStatus The status of the cash drawer
     */
    public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus pCashDrawerStatus) {
        // Every dispatch method below calls the listeners in list order on the caller's thread. An
        // exception thrown by one listener stops delivery to the rest. Adding or removing
        // listeners while a dispatch is running may break the loop, depending on how the inherited
        // list is built.
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onCashDrawerStatus(pCashDrawerStatus);
        }
    }

    /**
     * This callback is called when the status of the Rotation Sensor is received
     *
     * @param pRotationSensorStatus The status of the rotation sensor
     */
    public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus pRotationSensorStatus) {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onRotationSensorStatus(pRotationSensorStatus);
        }
    }

    /**
     * This callback is called when the Scanner reads data
     *
     * @param pReadData The data read by the scanner
     */
    public void onScannerRead(String pReadData) {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onScannerRead(pReadData);
        }
    }

    /**
     * This callback is called when the system configuration values are loaded from the MCU
     * @param pConfig The system configuration values
     */
    public void onMCUSystemConfiguration(Map<String, String> pConfig) {
        // The same map instance goes to every listener, so one listener changing it affects what
        // the later ones see.
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onMCUSystemConfiguration(pConfig);
        }
    }

    /**
     * This callback is called when a USBCOM device is attached
     * @param usbcomPort The port that recognized the action
     */
    public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort usbcomPort) {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onUSBDeviceAttached(usbcomPort);
        }
    }

    /**
     * This callback is called when a USBCOM device is detached
     * @param usbcomPort The port that recognized the action
     */
    public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort usbcomPort) {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onUSBDeviceDetached(usbcomPort);
        }
    }

    /**
     * This callback is called when the printing is over
     * @param result The result of the print job
     */
    public void onPrintJobCompleted(PowaPOSEnums.PrintJobResult result) {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onPrintJobCompleted(result);
        }
    }

    /**
     * This callback is called when the MCU is initialized
     * @param result The result of the initialization
     */
    public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onMCUInitialized(result);
        }
    }

    /**
     * This callback is called when the MCU firmware update process is started
     */
    public void onMCUFirmwareUpdateStarted() {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onMCUFirmwareUpdateStarted();
        }
    }

    /**
     * This callback is called when the MCU firmware is in the update process
     * @param pProgress The progress of the update
     */
    public void onMCUFirmwareUpdateProgress(int pProgress) {
        // pProgress is passed on unchanged; no range is checked here.
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onMCUFirmwareUpdateProgress(pProgress);
        }
    }

    /**
     * This callback is called when the MCU firmware update process is finished successfully
     */
    public void onMCUFirmwareUpdateFinished() {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onMCUFirmwareUpdateFinished();
        }
    }

    /**
     * This callback is called boot loader update process is started
     */
    public void onMCUBootloaderUpdateStarted() {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onMCUBootloaderUpdateStarted();
        }
    }

    /**
     * This callback is called when the MCU bootloader is in the update process
     * @param pProgress The progress of the update
     */
    public void onMCUBootloaderUpdateProgress(int pProgress) {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onMCUBootloaderUpdateProgress(pProgress);
        }
    }

    /**
     * This callback is called when the MCU bootloader update process is finished successfully
     */
    public void onMCUBootloaderUpdateFinished() {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onMCUBootloaderUpdateFinished();
        }
    }

    /**
     * This callback is called when the MCU bootloader update process is failed
     * @param pError The error
     */
    public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError pError) {
        // pError may be null when the failure byte is unknown to BootloaderUpdateError.valueOf.
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onMCUBootloaderUpdateFailed(pError);
        }
    }

    /**
     * This callback is called when the Scanner is initialize
     * @param result The result of the initialization
     */
    public void onScannerInitialized(PowaPOSEnums.InitializedResult result) {
        for(PowaPeripheralCallbackInt pli: listeners){
            pli.onScannerInitialized(result);
        }
    }

    /**
     * This callback is called when data is received from USBCOM device
     * @param pData the data received from the device
     * @param usbcomPort The port that recognized the action
     */
    public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort usbcomPort, byte[] pData) {
        for(PowaPeripheralCallbackInt pli: listeners){
            // Every listener receives the same array, so one listener changing it alters the data
            // for the listeners after it.
            pli.onUSBReceivedData(usbcomPort, pData);
        }
    }


}
