/*
 * Declares the callback contracts through which peripheral events are reported, grouped by MCU,
 * printer, cash drawer, rotation sensor and scanner. The final, package-private holder class only
 * serves as a namespace for the two protected interfaces.
 */
package com.calbelia.android.powapos.peripherals.platform.base;

import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

import java.util.Map;

final class PowaPeripheralCallbackInterfaces {

    // Peripheral callback interfaces
    protected interface PeripheralCallbackInterface {
        // MCU
        void onMCUInitialized(PowaPOSEnums.InitializedResult result);

        void onMCUFirmwareUpdateStarted();

        void onMCUFirmwareUpdateProgress(int percent);

        void onMCUFirmwareUpdateFinished();

        /**
         * Configuration arrives as string-to-string pairs rather than as a typed object.
         */
        void onMCUSystemConfiguration(Map<String, String> data);

        void onMCUDeviceAttached(PowaMsgHeader.DeviceType device);

        void onMCUDeviceDetached(PowaMsgHeader.DeviceType device);

        // Printer
        void onPrintJobCompleted(PowaPOSEnums.PrintJobResult result);

        // Cash drawer
        void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status);

        // Rotation sensor
        void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status);

        // Scanner
        void onScannerInitialized(PowaPOSEnums.InitializedResult result);
        void onScannerRead(String barCode);
    }

    /**
     * Adds no methods, so it can stand in for PeripheralCallbackInterface anywhere except where a
     * type check names it directly.
     */
    protected interface PeripheralCallbackInternalInterface extends PeripheralCallbackInterface {

    }

}
