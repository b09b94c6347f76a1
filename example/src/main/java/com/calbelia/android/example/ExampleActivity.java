package com.calbelia.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.calbelia.android.powapos.accessory.PowaAccessoryManager;
import com.calbelia.android.powapos.accessory.scale.PowaBrecknellScale;
import com.calbelia.android.powapos.accessory.scale.ScaleStatus;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapos.PowaPOS;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's part: it sets up the SDK through its entry points and runs a sale on the hardware,
 * noting what each job returned.
 */
public class ExampleActivity extends Activity {
    public final List<String> results = new ArrayList<>();
    private PowaPOS powaPOS;
    private PowaAccessoryManager accessories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PowaPOS with the T-Series MCU (printer, cash drawer) and the first S10 scanner paired
        powaPOS = new PowaPOS(this, callback);
        accessories = new PowaAccessoryManager(powaPOS);
        powaPOS.initializeMCU();
        powaPOS.initializeScanner();
        List<PowaDeviceObject> scanners = powaPOS.getAvailableScanners();
        if (!scanners.isEmpty()) {
            powaPOS.selectScanner(scanners.get(0));
        }
    }

    @Override
    protected void onDestroy() {
        powaPOS.dispose();
        super.onDestroy();
    }

    private final PowaPOSCallback callback = new PowaPOSCallback() {
        @Override
        public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {
            results.add("MCU initialized: " + result + ", firmware "
                    + powaPOS.getMCUInformation().get(0).firmwareVersion);
            if (result == PowaPOSEnums.InitializedResult.SUCCESSFUL) {
                powaPOS.startReceipt();
                powaPOS.setFormat(PowaPOSEnums.PowaPrintFormat.BOLD);
                powaPOS.printText("PowaPOS example");
                powaPOS.setFormat(PowaPOSEnums.PowaPrintFormat.NORMAL);
                powaPOS.printText("Coffee      2.50\nTotal       2.50");
                powaPOS.printReceipt();
                powaPOS.openCashDrawer();
                powaPOS.requestCashDrawerStatus();
            }
        }

        @Override
        public void onPrintJobResult(PowaPOSEnums.PrintJobResult result) {
            results.add("Print job: " + result);
        }

        @Override
        public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status) {
            results.add("Cash drawer: " + status);
        }

        @Override
        public void onScannerInitialized(PowaPOSEnums.InitializedResult result) {
            results.add("Scanner initialized: " + result + ", " + powaPOS.getScannerInformation().friendlyName);
        }

        @Override
        public void onScannerRead(String data) {
            results.add("Scanned: " + data);
        }

        // a scale plugged into an FTDI port of the MCU: the accessory manager drives it
        @Override
        public void onFTDIDeviceAttached(PowaPOSEnums.PowaFTDIPort port) {
            accessories.setScaleInFtdiPort(port, scaleCallback);
        }

        @Override
        public void onFTDIDeviceOpened(PowaPOSEnums.PowaFTDIPort port) {
            accessories.onFTDIDeviceOpened(port);
        }

        @Override
        public void onFTDIReceivedData(PowaPOSEnums.PowaFTDIPort port, byte[] data) {
            accessories.onFTDIReceivedData(port, data);
        }
    };

    private final PowaBrecknellScale.Callback scaleCallback = new PowaBrecknellScale.Callback() {
        @Override public void onScaleReady() { accessories.getConnectedScaleList().get(0).getWeight(); }
        @Override public void onWeightUpdate(String weight, ScaleStatus status) { results.add("Scale weight: " + weight); }
        @Override public void onScaleDetached() {}
        @Override public void onStatusUpdate(ScaleStatus status) {}
        @Override public void onUnitRequested(PowaBrecknellScale.WEIGHT_UNIT unit) {}
        @Override public void onUnitChanged(PowaBrecknellScale.WEIGHT_UNIT unit, ScaleStatus status) {}
        @Override public void onMaxRequested(String value) {}
        @Override public void onError(PowaBrecknellScale.ERROR error) { results.add("Scale error: " + error); }
    };
}
