package com.calbelia.android.sdk.powapin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.PowaPinService;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaTransaction;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallback;
import com.calbelia.android.sdk.powapin.core.server.PowaServer;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallback;
import com.calbelia.android.sdk.powapin.drivers.ped.powapin.PowaPinPED;
import com.calbelia.android.sdk.powapin.drivers.server.powapos.PowaPosServer;
import com.calbelia.android.sdk.powapin.drivers.server.simulation.PowaSimulationServer;
import com.calbelia.android.stubs.pinpad.PinPad;
import com.calbelia.android.stubs.posserver.PosServerBackEnd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The PowaPIN jobs, as an app runs them: PowaPIN with a PowaPinPED (its service bound the way
 * Android binds it) on the PIN pad stand-in, and a server driver.
 */
@RunWith(RobolectricTestRunner.class)
public class PowaPINTest {

    /**
     * Fixed timestamp passed as each transaction's time, so runs don't depend on the clock; refund
     * and cancellation derive their second time, NOW - 60000, from it.
     */
    private static final long NOW = 1700000000000L;

    /**
     * Each entry is a callback name plus its argument, e.g. "finished APPROVED". Tests clear the
     * list between operations so that a later await can't match an earlier operation's event.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private PinPad pinPad;
    /**
     * Set by connect or by the test itself; stays null in tests that build no SDK, which tearDown
     * checks.
     */
    private PowaPIN pin;
    /**
     * Only connectToBackEnd creates a back end, so tearDown stops it only for those tests.
     */
    private PosServerBackEnd backEnd;
    /**
     * Kept so that a test can call the service directly, bypassing PowaPIN.
     */
    private PowaPinService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pinPad = new PinPad(app);
        // Robolectric doesn't start bound services on its own. Registering the binder from onBind
        // for this component means a bindService call for PowaPinService gets this instance.
        service = Robolectric.buildService(PowaPinService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PowaPinService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        if (pin != null) {
            pin.dispose();
        }
        if (backEnd != null) {
            backEnd.stop();
        }
    }

    @Test
    public void connectsToThePinPad() throws Exception {
        List<PowaPINDeviceInfo> peds = connect(new PowaSimulationServer(app, new ServerEvents()));

        assertEquals(1, peds.size());
        assertEquals(PinPad.NAME, peds.get(0).getName());
        assertTrue(pin.isSDKInitialized());
        assertTrue(pin.getPED().isDeviceConnected());
        assertEquals("1.0.0", pin.getPowaPINSDKVersion());
    }

    @Test
    public void sellsWithOnlineAuthorisation() throws Exception {
        connect(new PowaSimulationServer(app, new ServerEvents()));

        pin.startTransaction(PowaPINEnums.Operation.SALE, 1234, NOW);
        await("finished APPROVED");

        // containsAll ignores order and extra events such as prompts, so only the presence of each
        // step is checked.
        assertTrue(events.containsAll(List.of("noUpdate", "started", "readCard " + PinPad.MASKED_PAN, "amountConfirmed true",
                "applicationSelected " + PinPad.CARD_LABEL, "onlineAuthorization " + PinPad.MASKED_PAN, "onlineAdvice")));
        // 85 is the level the test expects the SDK to have read from the pad by the end of the
        // sale.
        assertEquals(85, pin.getPEDBatteryLevel());
    }

    @Test
    public void refundsReadsACardAndCancels() throws Exception {
        connect(new PowaSimulationServer(app, new ServerEvents()));

        pin.startTransaction(PowaPINEnums.Operation.REFUND, 500, NOW, NOW - 60000, "42");
        await("finished APPROVED");
        // Without this clear, the READ_CARD await would return at once on the refund's own
        // "finished APPROVED".
        events.clear();
        pin.startTransaction(PowaPINEnums.Operation.READ_CARD, NOW);
        await("finished APPROVED");
        assertTrue(events.contains("readCard " + PinPad.MASKED_PAN));
        // A card read finishes without asking the server for authorisation, unlike the sale,
        // refund and cancellation.
        assertFalse(events.contains("onlineAuthorization " + PinPad.MASKED_PAN));
        events.clear();
        // Cancels the earlier transaction "42", passing its original time one minute before NOW.
        pin.startTransaction(PowaPINEnums.Operation.CANCELLATION, NOW, NOW - 60000, "42");
        await("finished APPROVED");
        assertTrue(events.contains("onlineAuthorization " + PinPad.MASKED_PAN));
    }

    @Test
    public void updatesTheConfiguration() throws Exception {
        connect(new PowaSimulationServer(app, new ServerEvents()));
        // Makes the pad report its configuration as out of date, so the status request below
        // starts an update rather than a "noUpdate".
        pinPad.requireConfigurationUpdate();

        pin.getPEDConfigurationStatus();
        await("updateFinished");

        assertTrue(events.containsAll(List.of("updateStarted", "configRequest")));
        // The simulation server hands out its ten tables, then a message saying no more follow.
        assertEquals(10, pinPad.getConfigurationTables().size());
    }

    @Test
    public void updatesTheFirmwareWithProgress() throws Exception {
        connect(new PowaSimulationServer(app, new ServerEvents()));
        byte[] image = new byte[1000];
        // (byte) i wraps around, so the image repeats 0..127, -128..-1: e.g. i = 200 gives -56 and
        // i = 256 gives 0.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }

        pin.initializePED("1.2.3", image);
        await("firmwareFinished SUCCESSFUL");

        assertTrue(events.containsAll(List.of("initialised COMPLETED", "firmwareStarted")));
        // An exact list, so the progress values must arrive in this order with no others in
        // between.
        assertEquals(List.of("progress 20", "progress 50", "progress 70", "progress 100"), progress());
        assertEquals("1.2.3", pinPad.getSoftwareVersion());
    }

    @Test
    public void powaPosServerLogsInSellsAndListsTransactions() throws Exception {
        // Limit 10000, so later sales such as 1234 fall under it and are approved.
        connectToBackEnd(10000);

        pin.doServerUserLogin("shop", "secret", "device-1");
        await("login SUCCESSFUL");
        // The map's productDescription "Coffee" is what the transaction list reports back for the
        // sale below.
        pin.doServerSetAdditionalData("", "", "", "", "", NOW, Map.of("productDescription", "Coffee", "geoLocation", "51.5,-0.1"));
        await("additionalData SUCCESSFUL");
        pin.startTransaction(PowaPINEnums.Operation.SALE, 1234, NOW);
        await("finished APPROVED");
        pin.doServerGetTransactionList("231101", "231130", new byte[0]);
        await("transactionList SUCCESSFUL");

        // The format comes from ServerEvents: identifier 1, operation, amount 1234, masked PAN and
        // the description set above.
        assertTrue(events.contains("transaction 1 SALE 1234 " + PinPad.MASKED_PAN + " Coffee"));
    }

    @Test
    public void powaPosServerUpdatesTheConfiguration() throws Exception {
        connectToBackEnd(10000);
        pin.doServerUserLogin("shop", "secret", "device-1");
        await("login SUCCESSFUL");
        // Login and additional data go first, so the back end has a session before the pad asks it
        // for configuration.
        pin.doServerSetAdditionalData("", "", "", "", "", NOW, Collections.emptyMap());
        await("additionalData SUCCESSFUL");
        pinPad.requireConfigurationUpdate();

        pin.getPEDConfigurationStatus();
        await("updateFinished");

        // Compared as arrays, so the pad must hold the back end's tables in the same order.
        assertArrayEquals(backEnd.getConfigurationTables().toArray(), pinPad.getConfigurationTables().toArray());
    }

    @Test
    public void backEndRefusesABadLoginAndDeclinesOverItsLimit() throws Exception {
        // Limit 1000, so the 5000 sale below is over it and should come back DECLINED.
        connectToBackEnd(1000);

        // A wrong password gives INVALID_LOGIN, and a retry with the right one still succeeds.
        pin.doServerUserLogin("shop", "wrong", "device-1");
        await("login INVALID_LOGIN");
        pin.doServerUserLogin("shop", "secret", "device-1");
        await("login SUCCESSFUL");
        pin.doServerSetAdditionalData("", "", "", "", "", NOW, Collections.emptyMap());
        await("additionalData SUCCESSFUL");
        pin.startTransaction(PowaPINEnums.Operation.SALE, 5000, NOW);
        await("finished DECLINED");
    }

    @Test
    public void aPinPadThatStopsAnsweringTimesOut() throws Exception {
        connect(new PowaSimulationServer(app, new ServerEvents()));
        pinPad.stopAnswering();

        pin.startTransaction(PowaPINEnums.Operation.SALE, 1234, NOW);
        // Runs the pad briefly on a condition that is never true, so pending work runs but the
        // timeout has not yet fired.
        pinPad.runUntil(() -> false, 50);
        assertFalse(events.contains("error TIMEOUT"));
        // Moves the main looper's clock six seconds ahead, so a timeout scheduled on it fires
        // before the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await("error TIMEOUT");
    }

    @Test
    public void aFrameWithABadLrcIsIgnored() throws Exception {
        connect(new PowaSimulationServer(app, new ServerEvents()));
        pinPad.sendBadLrcFirst();

        pin.startTransaction(PowaPINEnums.Operation.READ_CARD, NOW);
        await("finished APPROVED");

        // Exactly one "noUpdate" and no error event show the corrupted frame was dropped, neither
        // processed twice nor reported.
        assertEquals(1, Collections.frequency(events, "noUpdate"));
        assertTrue(events.stream().noneMatch(e -> e.startsWith("error")));
    }

    @Test
    public void assetsConfigBuildsTheSdk() throws Exception {
        // Drivers come from the XML at this asset path rather than from constructor arguments.
        PowaPINAssetsConfig config = new PowaPINAssetsConfig(app, new PowaPINCallback() {
            @Override public void onInitialized() { events.add("initialized"); }
            @Override public void onError() { events.add("sdkError"); }
        }, new PedEvents(), new ServerEvents(), "powapossdk/config.xml");

        config.createSDK();
        pin = config.getSDK();
        await("initialized");

        // The driver classes are the ones the config names, checked by type.
        assertTrue(pin.getPED() instanceof PowaPinPED);
        assertTrue(pin.getServer() instanceof PowaSimulationServer);
    }

    @Test
    public void aSdkWithoutDriversReportsInitialised() {
        // No PED or server drivers; the result is asserted without await, so onInitialized must
        // come back within initializeSDK.
        pin = new PowaPIN(app);
        pin.initializeSDK(new PowaPINCallback() {
            @Override public void onInitialized() { events.add("initialized"); }
            @Override public void onError() { events.add("sdkError"); }
        });

        assertEquals(List.of("initialized"), events);
    }

    @Test
    public void aPinPadThatIsNotConnectedFailsWhatIsSentToIt() throws Exception {
        // The PED is never selected here, so no pad is connected.
        pin = new PowaPIN(app, new PowaPinPED(app, new PedEvents()), new PowaSimulationServer(app, new ServerEvents()));
        pin.initializeSDK(new PowaPINCallback() {
            @Override public void onInitialized() { events.add("initialized"); }
            @Override public void onError() { events.add("sdkError"); }
        });
        await("initialized");

        // With no pad connected, the service's own methods throw OperationException.
        assertThrows(OperationException.class, service::getPEDConfigurationStatus);
        assertThrows(OperationException.class, () -> service.setResponseMessage(new byte[0]));
        // The same call through the PED doesn't throw; it reports SYSTEM_MALFUNCTION through
        // onTransactionError, and it does so before this call returns.
        pin.getPED().setResponseMessage(new byte[0]);
        assertTrue(events.contains("error SYSTEM_MALFUNCTION"));
    }

    /** Connects through PowaPosServer to a back end that authorises amounts up to the limit. */
    private void connectToBackEnd(long approvalLimit) throws Exception {
        backEnd = new PosServerBackEnd("shop", "secret", approvalLimit);
        PowaPosServer server = new PowaPosServer(app, new ServerEvents());
        server.setBaseUrl(backEnd.getBaseUrl());
        connect(server);
    }

    /**
     * The steps must run in this order: PEDs are listed only after "initialized", and selecting
     * one is what yields "connection CONNECTED". With no PED, get(0) throws.
     */
    private List<PowaPINDeviceInfo> connect(PowaServer server) throws Exception {
        pin = new PowaPIN(app, new PowaPinPED(app, new PedEvents()), server);
        pin.initializeSDK(new PowaPINCallback() {
            @Override public void onInitialized() { events.add("initialized"); }
            @Override public void onError() { events.add("sdkError"); }
        });
        await("initialized");
        List<PowaPINDeviceInfo> peds = pin.getAvailablePEDs();
        pin.selectPED(peds.get(0));
        await("connection CONNECTED");
        return peds;
    }

    private void await(String event) throws InterruptedException {
        assertTrue("waiting for " + event + " after " + events, pinPad.runUntil(() -> events.contains(event), 5000));
    }

    private List<String> progress() {
        // Keeps the progress events in the order they arrived, for an exact comparison.
        List<String> progress = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith("progress")) {
                progress.add(e);
            }
        }
        return progress;
    }

    /**
     * Each PED callback becomes one event string, with the argument that tests match on.
     */
    private class PedEvents extends PowaPEDCallback {
        @Override public void onDoOnlineAdviceRequest() { events.add("onlineAdvice"); }
        @Override public void onDoOnlineConfigRequest() { events.add("configRequest"); }
        @Override public void onDoOnlineAuthorizationRequest(String maskedPAN, String label) { events.add("onlineAuthorization " + maskedPAN); }
        @Override public void onPEDInitialised(PowaPINEnums.PEDInitResult result) { events.add("initialised " + result); }
        @Override public void onPEDFirmwareUpdateStarted() { events.add("firmwareStarted"); }
        @Override public void onPEDFirmwareUpdateProgress(int progress) { events.add("progress " + progress); }
        @Override public void onPEDFirmwareUpdateFinished(PowaPINEnums.FirmwareUpdateResult result) { events.add("firmwareFinished " + result); }
        @Override public void onAmountConfirmed(boolean isConfirmed) { events.add("amountConfirmed " + isConfirmed); }
        @Override public void onApplicationSelected(PowaApplication application) { events.add("applicationSelected " + application.getLabel()); }
        @Override public void onNoUpdate() { events.add("noUpdate"); }
        @Override public void onPromptMessage(PowaPINEnums.PromptMessage promptMessage) { events.add("prompt " + promptMessage); }
        @Override public void onSelectApplication(boolean isListAvailable, List<PowaApplication> applications, int waitingTime) { events.add("selectApplication"); }
        @Override public void onTransactionError(PowaPINEnums.TransactionError error) { events.add("error " + error); }
        @Override public void onTransactionFinished(PowaPINEnums.TransactionResult result) { events.add("finished " + result); }
        @Override public void onTransactionStarted() { events.add("started"); }
        @Override public void onUpdateFinished() { events.add("updateFinished"); }
        @Override public void onUpdateStarted() { events.add("updateStarted"); }
        @Override public void onVerifySignature(int waitingTime) { events.add("verifySignature"); }
        @Override public void onReadCard(String maskedPAN, String cardScheme, byte[] cardData) { events.add("readCard " + maskedPAN); }
        @Override public void onPEDConnectionResult(PowaPINEnums.ConnectionResult result) { events.add("connection " + result); }
    }

    /**
     * Server callbacks recorded the same way, with their result enum in the string.
     */
    private class ServerEvents extends PowaServerCallback {
        @Override public void onServerResponse(String result, String msg) { events.add("serverResponse"); }
        @Override public void onServerError(PowaPINEnums.BaseServerResult result, String error) { events.add("serverError " + result); }
        @Override public void onServerUserLoginResult(PowaPINEnums.LoginServerResult result) { events.add("login " + result); }
        @Override public void onServerSendReceiptResult(PowaPINEnums.ServerResult result) { events.add("receipt " + result); }
        @Override public void onServerSetSignatureResult(PowaPINEnums.ServerResult result) { events.add("signature " + result); }
        @Override public void onServerSetAdditionalDataResult(PowaPINEnums.ServerResult result) { events.add("additionalData " + result); }
        @Override
        public void onServerGetTransactionListResult(PowaPINEnums.ServerResult result, List<PowaTransaction> transactions) {
            // Transaction entries are added before "transactionList", so once await sees that
            // event every transaction is already in the list.
            for (PowaTransaction t : transactions) {
                events.add("transaction " + t.getIdentifier() + " " + t.getOperation() + " " + t.getAmount() + " " + t.getMaskedPan() + " " + t.getProductDescription());
            }
            events.add("transactionList " + result);
        }
    }
}
