package com.calbelia.android.sdk.powapin;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaShareObject;
import com.calbelia.android.sdk.powapin.core.ped.PowaPED;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallbackIntMgr;
import com.calbelia.android.sdk.powapin.core.server.PowaServer;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallbackIntMgr;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Defines a contract for PowaPIN SDK.
 */
public class PowaPIN {
	private static final String TAG = "PowaPIN";

	protected PowaShareObject share;

	protected Context activity;
	protected PowaPINStateMachine stateMachine;
	protected PowaPEDManager pedManager;
	protected PowaServerManager serverManager;

	protected PowaPINCallback sdkCallback;

	/**
	 * Hands the managers live references back into this instance, so fields reassigned later (for
	 * example stateMachine) are seen by them on the next call rather than captured once.
	 */
	private PowaPINInternal managersCallback = new PowaPINInternal() {
		@Override public PowaPINStateMachine getStateMachine() { return stateMachine; }
		@Override public PowaPEDManager getPEDManager() { return pedManager; }
		@Override public PowaServerManager getServerManager() { return serverManager; }
		@Override public void driverLoadingEnded() { PowaPIN.this.driverLoadingEnded(); }
		@Override public PowaShareObject getShareObject() { return share; }
	};

	/**
	 * Events on PowaPED.
	 */
	public enum PowaEvent {
		onInitialized,
		onBound,
		onProcessChanged,

		onPEDInitialised,
		onPEDFirmwareUpdateStarted,
		onPEDFirmwareUpdateProgress,
		onPEDFirmwareUpdateFinished,
		onPEDConnectionResult,
		onNoUpdate,
		onUpdateStarted,
		onUpdateFinished,

		onPromptMessage,
		onDoOnlineConfigRequest,
		onDoOnlineAdviceRequest,
		onTransactionError,
		onServerResponse,
		onServerError,
		onSelectApplication,
		onApplicationSelected,
		onDoOnlineAuthorizationRequest,
		onVerifySignature,

		onTransactionStarted,
		onTransactionFinished,

		onServerUserLoginResult,
		onServerSendReceiptResult,
		onServerSetSignatureResult,
		onServerSetAdditionalDataResult,
		onServerGetTransactionListResult,

		onAmountConfirmed,

		onReadCard,

		onCashDrawerStatus,
		onRotationSensorStatus,

		onScannerRead,

		onMCUSystemConfiguration,
		onMCUDeviceAttached,
		onMCUDeviceDetached,

		server_onServerTransactionRequest,
		server_onServerUserLogin,
		server_onServerSendReceipt,
		server_onServerSetSignature,
		server_onServerGetTransactionList,
		server_onServerSetAdditionalData,
	}

	/**
	 * Number of drivers still expected to report loading; initializeSDK sets it and
	 * driverLoadingEnded counts it down to fire onInitialized.
	 */
	private int loadedCounter = 0;

	/**
	 * Constructor without drivers.
	 * 
	 * @param activity context
	 */
	public PowaPIN(Context activity) {
		this(activity, null, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param activity context
	 * @param ped Driver for PowaPED.
	 * @param server Driver for PowaServer.
	 */
	public PowaPIN(Context activity, PowaPED ped, PowaServer server) {
		// The share object is created before the managers because managersCallback hands it to
		// them; resetCallbacks runs first so callback registrations left from an earlier instance
		// do not leak into this one.
		this.share = new PowaShareObject();
		resetCallbacks();

		// Checked after the callback reset, so a null activity still clears the global callback
		// managers before throwing.
		if (activity == null) {
			throw new PowaException(TAG, "The activity parameter is null.");
		}
		this.activity = activity;

		// The state machine must exist before resetState is called and before the managers, which
		// may query it through managersCallback during setup.
		this.stateMachine = new PowaPINStateMachine(this.managersCallback);
		this.resetState();

		this.pedManager = new PowaPEDManager(this.managersCallback);
		// A null driver is passed through; later PED calls rely on the manager handling a missing
		// driver.
		this.pedManager.setPED(ped);

		this.serverManager = new PowaServerManager(this.managersCallback);
		this.serverManager.setServer(server);
	}

	/**
	 * Initializes the SDK.
	 * 
	 * @param sdkCallback Callback for SDK initialization result.
	 */
	public void initializeSDK(PowaPINCallback sdkCallback) {
		this.sdkCallback = sdkCallback;

		// Only the PED driver is counted; the server driver is not awaited. With no PED driver
		// there is nothing to wait for, so onInitialized is fired directly from here.
		this.loadedCounter = 0;
		if (this.pedManager.getPED() != null) {
			this.loadedCounter ++;
			// Connection is asynchronous; completion is expected to arrive through
			// driverLoadingEnded.
			this.pedManager.getPED().connect();
		} else if (this.sdkCallback != null) {
			this.sdkCallback.onInitialized();
		}
	}

	/**
	 * Initializes PowaPED.
	 * 
	 * @param firmwareVersion Firmware version.
	 * @param newFirmware Firmware binary data.
	 */
	public void initializePED(String firmwareVersion, byte[] newFirmware) {
		this.pedManager.initializePED(firmwareVersion, newFirmware);
	}

	/**
	 * Disposes sdk.
	 */
	public void dispose() {
		// Callbacks are cleared before disconnecting, so events raised during disconnect are not
		// delivered to the old listeners.
		resetCallbacks();
		this.pedManager.disconnect();
		this.serverManager.disconnect();
	}

	/**
	 * Get initialization state of SDK.
	 * 
	 * @return {@link Boolean#TRUE} if initialized otherwise {@link Boolean#FALSE}
	 */
	public boolean isSDKInitialized() { return this.pedManager.getPED() != null && this.pedManager.getPED().isConnected(); }

	/**
	 * Uses <= 0 so an extra or late call still reaches onInitialized; each further call after
	 * reaching zero fires onInitialized again.
	 */
	protected void driverLoadingEnded() {
		this.loadedCounter --;
		if (this.loadedCounter <= 0 && this.sdkCallback != null) {
			this.sdkCallback.onInitialized();
		}
	}

	/**
	 * Both callback managers are process-wide singletons, so this affects every PowaPIN instance,
	 * not just this one.
	 */
	private void resetCallbacks() {
		PowaPEDCallbackIntMgr.getInstance().reset();
		PowaServerCallbackIntMgr.getInstance().reset();
	}

	/* **** PowaPED **** */
	/**
	 * Gets the device implementation of PowaPED.
	 * 
	 * @return implementation of {@link PowaPED}.
	 */
	public PowaPED getPED() { return this.pedManager.getPED(); }

	/**
	 * Gets the device information of device PED.
	 * 
	 * @return The device information.
	 */
	public PowaPINDeviceInfo getPEDInformation() { return this.pedManager.getPEDInformation(); }

	/**
	 * Version of PowaPIN SDK.
	 * 
	 * @return Version of PowaPIN SDK.
	 */
	public String getPowaPINSDKVersion() {
		Properties prop = new Properties();
		// Resource is loaded from the classpath; if it is absent the stream is null and load
		// fails, which lands in the catch.
		InputStream stream = getClass().getClassLoader().getResourceAsStream("com/calbelia/android/powapin/sdkInfo.properties");
		try {
			prop.load(stream);
			// Returns null if the file loads but has no sdk.version key.
			return prop.getProperty("sdk.version");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Empty string signals that the version could not be read; the stream is never closed.
		return "";
	}

	/**
	 * Queries list of {@link PowaPINDeviceInfo} for discovered PowaPED devices.
	 * 
	 * @return List of device information.
	 * @throws PowaException On error or not supported.
	 */
	public List<PowaPINDeviceInfo> getAvailablePEDs() throws PowaException {
		return this.pedManager.getAvailableDevices();
	}

	/**
	 * Prepares connection to new device PED.
	 * 
	 * @param device A new device wanted to connect.
	 * @throws PowaException On error or not supported.
	 */
	public void selectPED(PowaPINDeviceInfo device) throws PowaException {
		this.pedManager.selectDevice(device);
	}

	/**
	 * Obtain the battery level of PowaPED device.
	 *
	 * @return The battery level.
	 * @throws PowaException
	 */
	public int getPEDBatteryLevel() throws PowaException {
		return this.pedManager.getBatteryLevel();
	}

	/**
	 * Gets configuration status from PowaPED.
	 * 
	 * @throws PowaException On error or not supported.
	 */
	public void getPEDConfigurationStatus() throws PowaException { this.pedManager.getConfigurationStatus(); }

	/**
	 * Sets the response for application selection request.
	 * 
	 * @param result Result.
	 * @param application The selected application.
	 * @throws PowaException On error or not supported.
	 */
	public void setApplicationSelectionResult(boolean result, int application) throws PowaException {
		this.pedManager.setApplicationSelectionResult(result, application);
	}

	/**
	 * Invoked after the client app verifies the signature.
	 * 
	 * @param result Signature is valid?
	 * @throws PowaException On error or not supported.
	 */
	public void setSignatureVerificationResult(boolean result) throws PowaException { this.pedManager.setSignatureVerificationResult(result); }

	/* **** StartTransaction **** */
	/**
	 * Start a transaction.
	 * 
	 * @param operation The operation type.
	 * @param transactionDateTime Transaction date and time.
	 * @throws PowaException On error or not supported.
	 */
	public void startTransaction(PowaPINEnums.Operation operation, long transactionDateTime) throws PowaException {
		this.pedManager.startTransaction(operation, transactionDateTime);
	}

	/**
	 * Start a transaction.
	 * 
	 * @param operation The operation type.
	 * @param amount Transaction amount.
	 * @param transactionDateTime Transaction date and time.
	 * @throws PowaException On error or not supported.
	 */
	public void startTransaction(PowaPINEnums.Operation operation, int amount, long transactionDateTime) throws PowaException {
		this.pedManager.startTransaction(operation, amount, transactionDateTime);
	}

	/**
	 * Start a transaction.
	 *
	 * @param operation The operation type.
	 * @param amount Transaction amount.
	 * @param transactionDateTime Transaction date and time.
	 * @param cvmMethod The CVM control.
	 * @throws PowaException On error or not supported.
	 */
	public void startTransaction(PowaPINEnums.Operation operation, int amount, long transactionDateTime, PowaPINEnums.CvmControl cvmMethod) throws PowaException {
		this.pedManager.startTransaction(operation, amount, transactionDateTime, cvmMethod);
	}

	/**
	 * Start a transaction referring to an original transaction.
	 * 
	 * @param operation The operation type.
	 * @param transactionDateTime Transaction date and time.
	 * @param originalTransDateTime Original transaction date and time.
	 * @param originalTransID Original transaction ID.
	 * @throws PowaException On error or not supported.
	 */
	public void startTransaction(PowaPINEnums.Operation operation, long transactionDateTime, long originalTransDateTime, String originalTransID) throws PowaException {
		this.pedManager.startTransaction(operation, transactionDateTime, originalTransDateTime, originalTransID);
	}

	/**
	 * Start a transaction referring to an original transaction.
	 * 
	 * @param operation The operation type.
	 * @param amount Transaction amount.
	 * @param transactionDateTime Transaction date and time.
	 * @param originalTransDateTime Original transaction date and time.
	 * @param originalTransID Original transaction ID.
	 * @throws PowaException On error or not supported.
	 */
	public void startTransaction(PowaPINEnums.Operation operation, int amount, long transactionDateTime, long originalTransDateTime, String originalTransID) throws PowaException {
		this.pedManager.startTransaction(operation, amount, transactionDateTime, originalTransDateTime, originalTransID);
	}

	/* **** PowaServer **** */

	public PowaServer getServer() {
		return this.serverManager.getServer();
	}

	public void doServerUserLogin(String token1, String token2, String deviceID) throws PowaException {
		this.serverManager.doServerUserLogin(token1, token2, deviceID);
	}

	public void doServerSendReceipt(String transactionID, String method, String destination) throws PowaException {
		this.serverManager.doServerSendReceipt(transactionID, method, destination);
	}

	public void doServerSetSignature(String transactionID, String signature) throws PowaException {
		this.serverManager.doServerSetSignature(transactionID, signature);
	}

	public void doServerGetTransactionList(String from, String to, byte[] data) throws PowaException {
		this.serverManager.doServerGetTransactionList(from, to, data);
	}

	public void doServerSetAdditionalData(String transactionID, String productImage, String latitude, String longitude, String productDescription, long transactionUTC, Map<String, Object> customData) throws PowaException {
		this.serverManager.doServerSetAdditionalData(transactionID, productImage, latitude, longitude, productDescription, transactionUTC, customData);
	}

	/**
	 * Reset state machine.
	 */
	public void resetState() {
		this.stateMachine.resetAll();
	}
}
