package net.drarimex.sdk.tpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;

import com.calbelia.android.powapin.PowaPinService;
import com.calbelia.android.powapin.internal.eft.OperationType;
import com.calbelia.android.sdk.powapin.PowaPIN;
import com.calbelia.android.stubs.fluence.FluenceServer;
import com.calbelia.android.stubs.pinpad.PinPad;
import com.calbelia.android.stubs.xengo.XengoPos;
import com.calbelia.android.stubs.yomani.YomaniTerminal;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.alremex.bfi.fluence.api.Credentials;
import net.alremex.bfi.fluence.api.Fluence;
import net.alremex.bfi.fluence.api.FluenceFactory;
import net.alremex.bfi.fluence.api.impl.RequesterTask;
import net.alremex.bfi.fluence.api.utils.Utils;
import net.drarimex.sdk.tpe.datas.PaymentResponse;
import net.drarimex.sdk.tpe.enums.AuthorizationCall;
import net.drarimex.sdk.tpe.enums.Delay;
import net.drarimex.sdk.tpe.enums.PaymentMethod;
import net.drarimex.sdk.tpe.enums.PaymentResponseCode;
import net.drarimex.sdk.tpe.enums.ResponseIndicatorField;
import net.drarimex.sdk.tpe.enums.TransactionStatus;
import net.drarimex.sdk.tpe.enums.TransactionType;
import net.drarimex.sdk.tpe.exceptions.IncompatibleTerminalMethodException;
import net.drarimex.sdk.tpe.terminalmethods.PowaPinTerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.TerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.XengoTerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.YomaniNetworkTerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.YomaniUSBPowaTerminalMethod;
import net.drarimex.sdk.tpe.wrappers.DownloadServiceWrapper;
import net.drarimex.sdk.tpe.wrappers.ShopServiceWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The payment jobs, as an app runs them: PaymentManager with terminal methods added in order of
 * preference, paying on the Yomani, Xengo (with the Fluence servers) and PIN pad stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    /**
     * Used as the Xengo POS's name suffix, the credentials' terminal id and the key for software
     * updates. A POS named with another number is not connected to.
     */
    private static final String TERMINAL_ID = "12345678";

    /**
     * Every status change in arrival order, so tests can check the whole sequence or only the last
     * one.
     */
    private final List<TransactionStatus> statuses = new ArrayList<>();
    /**
     * Set only by onPostPayment; tests reset it to null before a second payment and poll until it
     * is set.
     */
    private PaymentResponse response;
    private Activity activity;
    private YomaniTerminal yomani;
    private FluenceServer fluenceServer;
    private String fluenceUrl;

    private final PaymentAsyncTaskActions actions = new PaymentAsyncTaskActions() {
        @Override public void onPrePayment() { }
        @Override public void onPostPayment(PaymentResponse paymentResponse) { response = paymentResponse; }
        @Override public void onTransactionStatusChange(TransactionStatus transactionStatus) { statuses.add(transactionStatus); }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        yomani = new YomaniTerminal();
        // The Fluence pos service is where the Config bundle says; the shop and update services share its server.
        URL posService = new URL(ResourceBundle.getBundle("net.alremex.bfi.fluence.api.Config").getString("server_getCmd_url"));
        fluenceUrl = "http://127.0.0.1:" + posService.getPort();
        fluenceServer = new FluenceServer(posService.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // fluence is a static field of PaymentManager and is stopped only if it got as far as
        // CONNECTED.
        Fluence fluence = ReflectionHelpers.getStaticField(PaymentManager.class, "fluence");
        if (fluence != null && fluence.getPOSStatus() == Fluence.CONNECTED) {
            fluence.stopPOS();
        }
        // If the test never made an instance, getInstance makes one here; it is discarded when
        // INSTANCE is cleared below.
        PowaPIN powaPIN = ReflectionHelpers.getField(PaymentManager.getInstance(), "powaPIN");
        if (powaPIN != null) {
            powaPIN.dispose();
        }
        // Clearing the singletons keeps terminal methods, Fluence state and a session from leaking
        // into the next test.
        ReflectionHelpers.setStaticField(PaymentManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(PaymentManager.class, "fluence", null);
        FluenceFactory.releaseInstance();
        Utils.sessionId = null;
        yomani.close();
        fluenceServer.close();
    }

    @Test
    public void paysThroughYomaniOverTheNetwork() throws Exception {
        PaymentManager manager = PaymentManager.getInstance();
        manager.addTerminalMethod(yomaniMethod(1, yomani.getPort()));

        // The arguments are id 1, a debit of 19.99 in currency "978", two null options and the
        // shared callbacks.
        manager.proceedPayment(1, TransactionType.DEBIT, 19.99, "978", null, null, actions);
        await(() -> response != null, 5000);

        assertEquals("0100001999000978          A010B010..", yomani.getLastRequest());
        assertEquals(PaymentResponseCode.OK, response.getPaymentResponseCode());
        assertEquals(TransactionStatus.SUCCESS, response.getTransactionStatus());
        assertEquals(19.99, response.getAmount(), 0.001);
        assertEquals("978", response.getCurrencyCode());
    }

    @Test
    public void paysThroughXengoRelayedByTheFluenceServers() throws Exception {
        PaymentManager manager = PaymentManager.getInstance();
        // The POS must be paired before the Xengo method is added, since adding it is what
        // connects Fluence to the POS.
        bondXengo("XENGO " + TERMINAL_ID);
        manager.addTerminalMethod(xengoMethod(2, fluenceUrl + "/shop/"));
        XengoPos pos = new XengoPos(posSocket());

        manager.proceedPayment(1, TransactionType.DEBIT, 12.50, "978", null, null, actions);
        // The longer limit covers the relay through the Fluence servers and the POS.
        await(() -> response != null, 30000);
        pos.close();

        assertEquals(PaymentResponseCode.OK, response.getPaymentResponseCode());
        assertEquals(TransactionStatus.SUCCESS, response.getTransactionStatus());
        assertEquals(12.50, response.getAmount(), 0.001);
        assertEquals(TransactionStatus.SUCCESS, statuses.get(statuses.size() - 1));
    }

    @Test
    public void paysThroughThePinPad() throws Exception {
        PinPad pinPad = new PinPad(activity.getApplication());
        PaymentManager manager = connectPinPad(pinPad);

        manager.proceedPayment(1, TransactionType.DEBIT, 4.35, "978", null, null, actions);
        assertTrue(pinPad.runUntil(() -> response != null, 10000));

        assertEquals(PaymentResponseCode.OK, response.getPaymentResponseCode());
        assertEquals(TransactionStatus.SUCCESS, response.getTransactionStatus());
        assertEquals(4.35, response.getAmount(), 0.001);
        // The amount reaches the pad in hundredths: 4.35 becomes 435.
        assertEquals(435L, (long) ReflectionHelpers.<Long>getField(pinPad, "amount"));
        // The exact list shows no status is repeated or skipped on the pad path.
        assertEquals(List.of(TransactionStatus.STARTED, TransactionStatus.RUNNING, TransactionStatus.SUCCESS), statuses);
    }

    @Test
    public void aCreditOnThePinPadIsARefund() throws Exception {
        PinPad pinPad = new PinPad(activity.getApplication());
        PaymentManager manager = connectPinPad(pinPad);

        manager.proceedPayment(1, TransactionType.CREDIT, 2.10, "978", null, null, actions);
        assertTrue(pinPad.runUntil(() -> response != null, 10000));

        // A CREDIT is sent to the pad as a REFUND operation; 2.10 arrives as 210.
        assertEquals(OperationType.REFUND.getValue(), (int) ReflectionHelpers.<Integer>getField(pinPad, "operation"));
        assertEquals(210L, (long) ReflectionHelpers.<Long>getField(pinPad, "amount"));
        assertEquals(TransactionStatus.SUCCESS, response.getTransactionStatus());
    }

    @Test
    public void fallsBackToTheNextMethodInTheOrderAdded() throws Exception {
        PaymentManager manager = PaymentManager.getInstance();
        // Methods are tried in the order added. The first has nobody listening and the second has
        // no USB device here, so only the third, working Yomani can pay.
        manager.addTerminalMethod(yomaniMethod(1, closedPort()));
        manager.addTerminalMethod(new YomaniUSBPowaTerminalMethod(2, ResponseIndicatorField.NO_FIELD, PaymentMethod.INDIFFERENT,
                null, Delay.END_OF_TRANSACTION_RESPONSE, AuthorizationCall.TPE_DECISION));
        manager.addTerminalMethod(yomaniMethod(3, yomani.getPort()));

        manager.proceedPayment(1, TransactionType.DEBIT, 12.50, "978", null, null, actions);
        await(() -> response != null, 10000);

        assertEquals(PaymentResponseCode.OK, response.getPaymentResponseCode());
        assertEquals(TransactionStatus.SUCCESS, response.getTransactionStatus());
        assertTrue(yomani.getLastRequest() != null);
    }

    @Test
    public void downloadsPosSoftwareThroughFluence() throws Exception {
        byte[] software = new byte[40];
        for (int i = 0; i < software.length; i++) {
            // i * 7 wraps when cast: e.g. i = 39 gives 273, which is stored as 17.
            software[i] = (byte) (i * 7);
        }
        fluenceServer.addUpdate(TERMINAL_ID, software);
        // The download service sends the payment session, so a Xengo method comes first.
        bondXengo("XENGO " + TERMINAL_ID);
        PaymentManager.getInstance().addTerminalMethod(xengoMethod(2, fluenceUrl + "/shop/"));
        XengoPos pos = new XengoPos(posSocket());
        DownloadServiceWrapper downloads = new DownloadServiceWrapper(new Handler(Looper.getMainLooper()), fluenceUrl + "/update/");

        // 1 means an update waits for this terminal; after the download the same call gives 0.
        assertEquals(Integer.valueOf(1), offMain(() -> downloads.getTerminalInfo(TERMINAL_ID)));
        HashMap<String, String> download = offMain(() -> downloads.getDownloadInfo(TERMINAL_ID));
        // Starts the transfer on the POS with the block count the download info reported.
        FluenceFactory.getInstance(activity, new Credentials("merchant", TERMINAL_ID, true), new Properties())
                .startPOSUpdate(Integer.parseInt(download.get(DownloadServiceWrapper.NB_BLOCKS)));
        String uid = download.get(DownloadServiceWrapper.UID);
        // Polls the status, each query off the main thread, until it reads "2", which the
        // assertions below treat as completed.
        await(() -> "2".equals(offMain(() -> downloads.getDownloadStatus(uid)).get(DownloadServiceWrapper.STATUS)), 15000);
        pos.close();

        // The bytes the POS received must equal the uploaded ones byte for byte.
        assertArrayEquals(software, pos.getSoftware());
        assertEquals("Download completed", offMain(() -> downloads.getDownloadStatus(uid)).get(DownloadServiceWrapper.MESSAGE_DL));
        assertEquals(Integer.valueOf(0), offMain(() -> downloads.getTerminalInfo(TERMINAL_ID)));
    }

    @Test
    public void listsTheShopTransactions() throws Exception {
        ShopServiceWrapper shop = new ShopServiceWrapper(new Handler(Looper.getMainLooper()), fluenceUrl + "/shop/");
        // The amount goes in with a decimal comma, "12,50", and the list reports it as "1250".
        String id = offMain(() -> shop.process(TERMINAL_ID, "12,50", "978", null, null, "REF-1", false));
        // A transaction for another terminal, which must not appear in this terminal's list.
        offMain(() -> shop.process("87654321", "3,00", "978", null, null, null, false));

        List<HashMap<String, String>> list = offMain(() -> shop.getTransactionList(TERMINAL_ID, "secret", "10"));

        assertEquals(1, list.size());
        assertEquals(id, list.get(0).get(ShopServiceWrapper.REF));
        assertEquals("1250", list.get(0).get(ShopServiceWrapper.AMOUNT));
        assertEquals("REF-1", list.get(0).get(ShopServiceWrapper.MERCHANT_REF));
    }

    @Test
    public void refusesNoMethodAnIncompatibleMethodAndAnAmountTooLong() throws Exception {
        PaymentManager manager = PaymentManager.getInstance();
        // With no methods added, the response is set before proceedPayment returns, so no await is
        // needed.
        manager.proceedPayment(1, TransactionType.DEBIT, 12.50, "978", null, null, actions);
        assertEquals(PaymentResponseCode.NO_METHOD_ADDED_FAILED, response.getPaymentResponseCode());

        try {
            // A plain TerminalMethod is rejected when added, not when paying.
            manager.addTerminalMethod(new TerminalMethod(9));
            fail("a plain TerminalMethod was added");
        } catch (IncompatibleTerminalMethodException expected) {
        }

        manager.addTerminalMethod(yomaniMethod(1, yomani.getPort()));
        response = null;
        // 1000000.00 is too long for the method, so every method fails and nothing reaches the
        // terminal.
        manager.proceedPayment(1, TransactionType.DEBIT, 1000000.00, "978", null, null, actions);
        await(() -> response != null, 5000);
        assertEquals(PaymentResponseCode.ALL_METHODS_FAILED, response.getPaymentResponseCode());
        assertNull(yomani.getLastRequest());
    }

    @Test
    public void aRefusedPaymentIsFinal() throws Exception {
        // A refusal is a completed answer: the code is OK, the status is REFUSED, and the second
        // method is never asked.
        yomani.setRefusing(true);
        try (YomaniTerminal second = new YomaniTerminal()) {
            PaymentManager manager = PaymentManager.getInstance();
            manager.addTerminalMethod(yomaniMethod(1, yomani.getPort()));
            manager.addTerminalMethod(yomaniMethod(2, second.getPort()));

            manager.proceedPayment(1, TransactionType.DEBIT, 12.50, "978", null, null, actions);
            await(() -> response != null, 5000);

            assertEquals(PaymentResponseCode.OK, response.getPaymentResponseCode());
            assertEquals(TransactionStatus.REFUSED, response.getTransactionStatus());
            assertNull(second.getLastRequest());
        }
    }

    @Test
    public void aPosNotNamedAfterTheTerminalIsInvalidAndTheNextMethodPays() throws Exception {
        PaymentManager manager = PaymentManager.getInstance();
        // The paired POS carries another terminal's number, so Fluence stays NOT_CONNECTED with no
        // socket, and the Yomani added after it pays.
        bondXengo("XENGO 87654321");
        manager.addTerminalMethod(xengoMethod(2, fluenceUrl + "/shop/"));
        manager.addTerminalMethod(yomaniMethod(1, yomani.getPort()));
        Fluence fluence = ReflectionHelpers.getStaticField(PaymentManager.class, "fluence");
        assertEquals(Fluence.NOT_CONNECTED, fluence.getPOSStatus());
        assertNull(posSocket());

        manager.proceedPayment(1, TransactionType.DEBIT, 12.50, "978", null, null, actions);
        await(() -> response != null, 10000);

        assertEquals(PaymentResponseCode.OK, response.getPaymentResponseCode());
        assertTrue(yomani.getLastRequest() != null);
    }

    @Test
    public void connectsToTheRegisteredPosAmongSeveralPairedOnes() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = bondXengo("XENGO 87654321");
        // Three devices are paired, one of them nameless; only the one named after TERMINAL_ID
        // should be connected to.
        BluetoothDevice registered = adapter.getRemoteDevice("00:07:80:00:00:02");
        shadowOf(registered).setName("XENGO " + TERMINAL_ID);
        BluetoothDevice nameless = adapter.getRemoteDevice("00:07:80:00:00:03");
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(other, registered, nameless)));

        PaymentManager.getInstance().addTerminalMethod(xengoMethod(2, fluenceUrl + "/shop/"));
        Fluence fluence = ReflectionHelpers.getStaticField(PaymentManager.class, "fluence");
        assertEquals(Fluence.CONNECTED, fluence.getPOSStatus());
    }

    @Test
    public void aPosDisconnectionStopsFluence() throws Exception {
        BluetoothDevice device = bondXengo("XENGO " + TERMINAL_ID);
        PaymentManager.getInstance().addTerminalMethod(xengoMethod(2, fluenceUrl + "/shop/"));
        Fluence fluence = ReflectionHelpers.getStaticField(PaymentManager.class, "fluence");
        assertEquals(Fluence.CONNECTED, fluence.getPOSStatus());

        // A disconnection broadcast for the POS, delivered by idling the main looper, disables
        // Fluence and clears the receiver field.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Fluence.DISABLED, fluence.getPOSStatus());
        assertNull(ReflectionHelpers.getField(PaymentManager.getInstance(), "bReceiver"));
    }

    @Test
    public void theEposPollingStopsWhileTheServerAnswersBadRequest() throws Exception {
        // Port 0 lets the system pick a free port; every request gets 400 with no body.
        HttpServer badRequests = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        badRequests.createContext("/", exchange -> { exchange.sendResponseHeaders(400, -1); exchange.close(); });
        badRequests.start();
        RequesterTask task = new RequesterTask((domain, code, message, severity) -> { }, new Credentials(), null);
        // Points the task's polling at the server that always answers 400, set through reflection.
        ReflectionHelpers.setField(task, "getCommandURL", "http://127.0.0.1:" + badRequests.getAddress().getPort() + "/pos/getCommand");
        // doInBackground runs on its own daemon thread so that a loop that never ends can't hang
        // the test run.
        Thread polling = new Thread(() -> ReflectionHelpers.callInstanceMethod(task, "doInBackground",
                ReflectionHelpers.ClassParameter.from(Void[].class, new Void[0])));
        polling.setDaemon(true);
        polling.start();
        await(task::isRunning, 2000);

        // Asks the loop to stop while the server keeps answering 400; it must end within the 3000
        // join.
        task.setRunning(false);
        polling.join(3000);
        // Read before stopping the server, so closing the server can't be what ends the loop.
        boolean stillPolling = polling.isAlive();
        badRequests.stop(0);
        assertFalse(stillPolling);
    }

    @Test
    public void whenTheShopServiceIsDownTheNextMethodPays() throws Exception {
        // Nothing listens at this URL, so the Xengo method's shop calls fail.
        String shopDown = "http://127.0.0.1:" + closedPort() + "/shop/";
        PaymentManager manager = PaymentManager.getInstance();
        bondXengo("XENGO " + TERMINAL_ID);
        manager.addTerminalMethod(xengoMethod(2, shopDown));
        manager.addTerminalMethod(yomaniMethod(1, yomani.getPort()));
        XengoPos pos = new XengoPos(posSocket());

        manager.proceedPayment(1, TransactionType.DEBIT, 12.50, "978", null, null, actions);
        await(() -> response != null, 30000);
        pos.close();

        assertEquals(PaymentResponseCode.OK, response.getPaymentResponseCode());
        assertTrue(yomani.getLastRequest() != null);
        ShopServiceWrapper shop = new ShopServiceWrapper(new Handler(Looper.getMainLooper()), shopDown);
        // Against the down service, the listing comes back empty instead of throwing; a throw
        // would surface through offMain as an AssertionError.
        assertTrue(offMain(() -> shop.getTransactionList(TERMINAL_ID, "secret", "10")).isEmpty());
    }

    /** Adds the PIN pad as PaymentManager's terminal method and waits until it is connected. */
    private PaymentManager connectPinPad(PinPad pinPad) throws Exception {
        // The same binder registration as in PowaPINTest, so the method's PowaPIN binds to this
        // service.
        PowaPinService service = Robolectric.buildService(PowaPinService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, PowaPinService.class), service.onBind(new Intent()));
        PaymentManager manager = PaymentManager.getInstance();
        manager.addTerminalMethod(new PowaPinTerminalMethod(3, activity, "127.0.0.1", "merchant", "secret"));
        // The PowaPIN the method created; the pad counts as ready only once its PED reports
        // connected.
        PowaPIN powaPIN = ReflectionHelpers.getField(manager, "powaPIN");
        assertTrue(pinPad.runUntil(() -> powaPIN.getPED().isDeviceConnected(), 5000));
        return manager;
    }

    private YomaniNetworkTerminalMethod yomaniMethod(int id, int port) {
        return new YomaniNetworkTerminalMethod(id, "127.0.0.1", port, ResponseIndicatorField.NO_FIELD, PaymentMethod.INDIFFERENT,
                null, Delay.END_OF_TRANSACTION_RESPONSE, AuthorizationCall.TPE_DECISION);
    }

    private XengoTerminalMethod xengoMethod(int id, String shopUrl) {
        return new XengoTerminalMethod(id, activity, shopUrl, fluenceUrl + "/update/", "merchant", TERMINAL_ID, "secret", "REF-1");
    }

    /** Pairs a Xengo POS of this name with the phone. */
    private BluetoothDevice bondXengo(String name) {
        // The Bluetooth calls need this permission; the bonded set is then replaced by this one
        // device.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:07:80:00:00:01");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** The socket Fluence connected to the POS through. */
    private BluetoothSocket posSocket() {
        Fluence fluence = ReflectionHelpers.getStaticField(PaymentManager.class, "fluence");
        return ReflectionHelpers.getField(fluence, "btSocket");
    }

    /** A local port nothing listens on. */
    private static int closedPort() throws Exception {
        // Binding to port 0 and closing the socket yields a port that nothing listens on when it
        // returns.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs a server call off the main thread, as an app does, and returns its result. */
    private static <T> T offMain(Callable<T> call) {
        // A new thread runs the call. Waiting up to 20 seconds turns a timeout or any thrown
        // exception into an AssertionError.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void await(BooleanSupplier done, long maxMillis) throws InterruptedException {
        // The wait is measured in wall-clock time, since background threads and real sockets do
        // the work.
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; statuses " + statuses + ", response " + response);
            }
            // Idling the main looper runs callbacks posted to it, such as onPostPayment; the 20 ms
            // sleep gives the other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
