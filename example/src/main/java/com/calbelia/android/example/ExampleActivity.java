package com.calbelia.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.calbelia.android.powapos.peripherals.PowaAssetsConfig;
import com.calbelia.android.powapos.peripherals.PowaPOS;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An app's part: it sets up the SDK through its entry points and runs a sale on the hardware,
 * noting what each job returned.
 */
public class ExampleActivity extends Activity {
    public final List<String> results = new ArrayList<>();
    private PowaPOS powaPOS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Old-generation PowaPOS, with the drivers the app's assets/powapossdk/config.xml names
        PowaAssetsConfig config = new PowaAssetsConfig(this, peripheralCallback, "powapossdk/config.xml");
        config.createSDK();
        powaPOS = config.getPeripherals();
    }

    @Override
    protected void onDestroy() {
        powaPOS.dispose();
        super.onDestroy();
    }

    private final PowaPeripheralCallback peripheralCallback = new PowaPeripheralCallback() {
        @Override
        public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {
            results.add("MCU initialized: " + result + ", firmware "
                    + powaPOS.getMCUInformation().get(0).firmwareVersion);
            if (result == PowaPOSEnums.InitializedResult.SUCCESSFUL) {
                powaPOS.printText("PowaPOS example\nCoffee      2.50\nTotal       2.50");
                powaPOS.openCashDrawer();
                powaPOS.requestCashDrawerStatus();
            }
        }

        @Override
        public void onPrintJobCompleted(PowaPOSEnums.PrintJobResult result) {
            results.add("Print job: " + result);
        }

        @Override
        public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status) {
            results.add("Cash drawer: " + status);
        }

        @Override public void onMCUFirmwareUpdateStarted() {}
        @Override public void onMCUFirmwareUpdateProgress(int progress) {}
        @Override public void onMCUFirmwareUpdateFinished() {}
        @Override public void onMCUBootloaderUpdateStarted() {}
        @Override public void onMCUBootloaderUpdateProgress(int progress) {}
        @Override public void onMCUBootloaderUpdateFinished() {}
        @Override public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError error) {}
        @Override public void onMCUSystemConfiguration(Map<String, String> configuration) {}
        @Override public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort port) {}
        @Override public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort port) {}
        @Override public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status) {}
        @Override public void onScannerInitialized(PowaPOSEnums.InitializedResult result) {}
        @Override public void onScannerRead(String data) {}
        @Override public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data) {}
    };
}
