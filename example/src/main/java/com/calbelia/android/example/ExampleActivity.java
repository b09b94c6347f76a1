/*
 * Wires the SDK's callbacks into an activity. onCreate starts the MCU and the scanner. A
 * successful MCU start prints a receipt and opens the cash drawer, and FTDI events go to the
 * accessory manager, which drives a scale. The two pay buttons run a card sale either on a PIN
 * pad, whose connection callback starts the sale, or on a network payment terminal. Each outcome
 * is added to results as a line of text.
 */
package com.calbelia.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.calbelia.android.powapos.accessory.PowaAccessoryManager;
import com.calbelia.android.powapos.accessory.scale.PowaBrecknellScale;
import com.calbelia.android.powapos.accessory.scale.ScaleStatus;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapos.PowaPOS;
import com.calbelia.android.sdk.powapin.PowaPIN;
import com.calbelia.android.sdk.powapin.PowaPINAssetsConfig;
import com.calbelia.android.sdk.powapin.PowaPINCallback;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallback;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;

import net.drarimex.sdk.tpe.PaymentAsyncTaskActions;
import net.drarimex.sdk.tpe.PaymentManager;
import net.drarimex.sdk.tpe.datas.PaymentResponse;
import net.drarimex.sdk.tpe.enums.AuthorizationCall;
import net.drarimex.sdk.tpe.enums.Delay;
import net.drarimex.sdk.tpe.enums.PaymentMethod;
import net.drarimex.sdk.tpe.enums.ResponseIndicatorField;
import net.drarimex.sdk.tpe.enums.TransactionStatus;
import net.drarimex.sdk.tpe.enums.TransactionType;
import net.drarimex.sdk.tpe.exceptions.IncompatibleTerminalMethodException;
import net.drarimex.sdk.tpe.terminalmethods.YomaniNetworkTerminalMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's part: it sets up the SDK through its entry points and runs a sale on the hardware,
 * noting what each job returned.
 */
public class ExampleActivity extends Activity {
    /**
     * Filled only by the callbacks, in the order they fire, and never cleared here.
     */
    public final List<String> results = new ArrayList<>();
    /**
     * Set in onCreate and disposed in onDestroy. The callbacks use it, so they rely on onCreate
     * having run.
     */
    private PowaPOS powaPOS;
    private PowaAccessoryManager accessories;
    /**
     * Stays null until the first onPayOnPinPad, which is why onDestroy checks it.
     */
    private PowaPIN powaPIN;
    /**
     * Kept in a field because the sale starts later, in pinPadCallback once the PED connects, not
     * in onPayOnPinPad.
     */
    private int pinPadAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PowaPOS with the T-Series MCU (printer, cash drawer) and the first S10 scanner paired
        powaPOS = new PowaPOS(this, callback);
        // Assigned before initializeMCU, because the FTDI callbacks it starts call into this
        // manager.
        accessories = new PowaAccessoryManager(powaPOS);
        powaPOS.initializeMCU();
        powaPOS.initializeScanner();
        // Only the first scanner is selected. If none is listed, no scanner is chosen and nothing
        // is recorded.
        List<PowaDeviceObject> scanners = powaPOS.getAvailableScanners();
        if (!scanners.isEmpty()) {
            powaPOS.selectScanner(scanners.get(0));
        }
    }

    /** The "Pay by card" button: sells the amount (in cents) on the PowaPIN the app's config names. */
    public void onPayOnPinPad(int amount) {
        pinPadAmount = amount;
        // onInitialized reads powaPIN, which is assigned only after createSDK and getSDK below.
        PowaPINAssetsConfig config = new PowaPINAssetsConfig(this, new PowaPINCallback() {
            @Override public void onInitialized() {
                // With no PED paired the sale stops here. Otherwise the first PED is selected, and
                // the sale waits for pinPadCallback's connection result.
                if (powaPIN.getAvailablePEDs().isEmpty()) {
                    results.add("PowaPIN: no PED paired");
                    return;
                }
                powaPIN.selectPED(powaPIN.getAvailablePEDs().get(0));
            }
            @Override public void onError() { results.add("PowaPIN: initialisation error"); }
        }, pinPadCallback, null, "powapossdk/config.xml");
        config.createSDK();
        powaPIN = config.getSDK();
    }

    /** The "Pay on the terminal" button: pays the amount (in euros) on the Yomani terminal at host:port. */
    public void onPayOnTerminal(double amount, String host, int port) throws IncompatibleTerminalMethodException {
        PaymentManager payments = PaymentManager.getInstance();
        // The terminal method is added under id 1, the id proceedPayment names below, so the
        // payment goes to this host and port.
        payments.addTerminalMethod(new YomaniNetworkTerminalMethod(1, host, port, ResponseIndicatorField.NO_FIELD,
                PaymentMethod.INDIFFERENT, null, Delay.END_OF_TRANSACTION_RESPONSE, AuthorizationCall.TPE_DECISION));
        // Only the final response is recorded, and the earlier payment steps are ignored.
        payments.proceedPayment(1, TransactionType.DEBIT, amount, "978", null, null, new PaymentAsyncTaskActions() {
            @Override public void onPrePayment() {}
            @Override public void onTransactionStatusChange(TransactionStatus status) {}
            @Override public void onPostPayment(PaymentResponse response) { results.add("Payment: " + response); }
        });
    }

    @Override
    protected void onDestroy() {
        // powaPIN exists only once a card payment was started, hence the null check.
        powaPOS.dispose();
        if (powaPIN != null) {
            powaPIN.dispose();
        }
        super.onDestroy();
    }

    private final PowaPOSCallback callback = new PowaPOSCallback() {
        @Override
        public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {
            // The firmware version comes from the first MCU entry and is logged for every result,
            // not only SUCCESSFUL.
            results.add("MCU initialized: " + result + ", firmware "
                    + powaPOS.getMCUInformation().get(0).firmwareVersion);
            if (result == PowaPOSEnums.InitializedResult.SUCCESSFUL) {
                // The receipt between startReceipt and printReceipt goes out as one job, so
                // onPrintJobResult reports it once. Bold is set for the title and turned off for
                // the item lines.
                powaPOS.startReceipt();
                powaPOS.setFormat(PowaPOSEnums.PowaPrintFormat.BOLD);
                powaPOS.printText("PowaPOS example");
                powaPOS.setFormat(PowaPOSEnums.PowaPrintFormat.NORMAL);
                powaPOS.printText("Coffee      2.50\nTotal       2.50");
                powaPOS.printReceipt();
                // The drawer is opened and its status asked at once, and the status arrives in
                // onCashDrawerStatus.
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
            // Any attached FTDI device is handed to the accessory manager as a scale, with
            // scaleCallback for its events.
            accessories.setScaleInFtdiPort(port, scaleCallback);
        }

        @Override
        public void onFTDIDeviceOpened(PowaPOSEnums.PowaFTDIPort port) {
            // The open and data events must reach the accessory manager too, as it drives the
            // scale through them.
            accessories.onFTDIDeviceOpened(port);
        }

        @Override
        public void onFTDIReceivedData(PowaPOSEnums.PowaFTDIPort port, byte[] data) {
            accessories.onFTDIReceivedData(port, data);
        }
    };

    /**
     * Only readiness, weight and errors do anything; the other scale events are ignored.
     */
    private final PowaBrecknellScale.Callback scaleCallback = new PowaBrecknellScale.Callback() {
        // Once the scale is ready, the first connected scale is asked for its weight, and the
        // reading arrives in onWeightUpdate.
        @Override public void onScaleReady() { accessories.getConnectedScaleList().get(0).getWeight(); }
        @Override public void onWeightUpdate(String weight, ScaleStatus status) { results.add("Scale weight: " + weight); }
        @Override public void onScaleDetached() {}
        @Override public void onStatusUpdate(ScaleStatus status) {}
        @Override public void onUnitRequested(PowaBrecknellScale.WEIGHT_UNIT unit) {}
        @Override public void onUnitChanged(PowaBrecknellScale.WEIGHT_UNIT unit, ScaleStatus status) {}
        @Override public void onMaxRequested(String value) {}
        @Override public void onError(PowaBrecknellScale.ERROR error) { results.add("Scale error: " + error); }
    };

    private final PowaPEDCallback pinPadCallback = new PowaPEDCallback() {
        @Override
        public void onPEDConnectionResult(PowaPINEnums.ConnectionResult result) {
            if (result == PowaPINEnums.ConnectionResult.CONNECTED) {
                // The sale starts only on CONNECTED, with the amount saved by onPayOnPinPad and
                // the current time in milliseconds.
                powaPIN.startTransaction(PowaPINEnums.Operation.SALE, pinPadAmount, System.currentTimeMillis());
            }
        }

        // The end or error of the sale is recorded, and the remaining callbacks are left empty.
        @Override public void onTransactionFinished(PowaPINEnums.TransactionResult result) { results.add("PIN pad sale: " + result); }
        @Override public void onTransactionError(PowaPINEnums.TransactionError error) { results.add("PIN pad error: " + error); }
        @Override public void onDoOnlineAdviceRequest() {}
        @Override public void onDoOnlineConfigRequest() {}
        @Override public void onDoOnlineAuthorizationRequest(String maskedPAN, String label) {}
        @Override public void onPEDInitialised(PowaPINEnums.PEDInitResult result) {}
        @Override public void onPEDFirmwareUpdateStarted() {}
        @Override public void onPEDFirmwareUpdateProgress(int progress) {}
        @Override public void onPEDFirmwareUpdateFinished(PowaPINEnums.FirmwareUpdateResult result) {}
        @Override public void onAmountConfirmed(boolean isConfirmed) {}
        @Override public void onApplicationSelected(PowaApplication application) {}
        @Override public void onNoUpdate() {}
        @Override public void onPromptMessage(PowaPINEnums.PromptMessage promptMessage) {}
        @Override public void onSelectApplication(boolean isListAvailable, List<PowaApplication> applications, int waitingTime) {}
        @Override public void onTransactionStarted() {}
        @Override public void onUpdateFinished() {}
        @Override public void onUpdateStarted() {}
        @Override public void onVerifySignature(int waitingTime) {}
        @Override public void onReadCard(String maskedPAN, String cardScheme, byte[] cardData) {}
    };
}
