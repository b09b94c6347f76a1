package com.calbelia.android.sdk.powapin;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapin.PowaPIN.PowaEvent;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaTransaction;
import com.calbelia.android.sdk.powapin.core.server.PowaServer;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallback;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallbackInt;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallbackIntMgr;
import com.calbelia.android.sdk.powapin.core.server.PowaServerHandler;

import java.util.List;
import java.util.Map;

/**
 * A class to control all server communications.
 * It contains all support-methods to follow the correct State Machine (only use
 * these methods to communicate with server).
 */
class PowaServerManager {

	private static final String TAG = "PowaServerManager";

	//Objects Attributes
	protected PowaPINInternal sdk;
	protected PowaServerHandler serverHandler;
	protected PowaServer server;
	protected PowaServerCallback serverExternalEvents;
	/**
	 * Receives every server result. Each handler resets the handler, records the event and its
	 * data in the shared object, then runs the state machine, and only forwards to the app's
	 * callback when doAction returns true and a callback exists.
	 */
	protected PowaServerCallbackInt serverInternalEvents = new PowaServerCallbackInt("PowaPosSDKListener") {

					@Override
					public void onServerError(PowaPINEnums.BaseServerResult error, String hostMessage) {
						// The handler is reset first so the state machine may start another server
						// request from inside doAction.
						serverHandler.reset();

						sdk.getStateMachine().setCurrentEvent(PowaEvent.onServerError);
						// serverError has to be stored before doAction, which reads it to log and
						// to pass it to the PED.
						sdk.getShareObject().serverError = error;

						if (sdk.getStateMachine().doAction() == true) {
							if (serverExternalEvents != null) {
								serverExternalEvents.onServerError(error, hostMessage);
							}
						}
					}

					@Override
					public void onServerResponse(byte[] responseData, String transactionID,String hostMessage)
					{
						serverHandler.reset();

						sdk.getStateMachine().setCurrentEvent(PowaEvent.onServerResponse);
						// doAction passes serverData to the PED, so it must be stored before the
						// call.
						sdk.getShareObject().serverData = responseData;

						if (sdk.getStateMachine().doAction() == true) {
							if (serverExternalEvents != null) {
								serverExternalEvents.onServerResponse(transactionID,hostMessage);
							}
						}
					}

					@Override
					public void onServerUserLoginResult(PowaPINEnums.LoginServerResult result)
					{
						serverHandler.reset();

						sdk.getStateMachine().setCurrentEvent(PowaEvent.onServerUserLoginResult);
						sdk.getShareObject().serverLoginResult = result;

						if (sdk.getStateMachine().doAction() == true) {
							if (serverExternalEvents != null) {
								serverExternalEvents.onServerUserLoginResult(result);
							}
						}
					}

					@Override
					public void onServerSendReceiptResult(PowaPINEnums.ServerResult result)
					{
						serverHandler.reset();

						sdk.getStateMachine().setCurrentEvent(PowaEvent.onServerSendReceiptResult);
						sdk.getShareObject().serverResult = result;

						if (sdk.getStateMachine().doAction() == true) {
							if (serverExternalEvents != null) {
								serverExternalEvents.onServerSendReceiptResult(result);
							}
						}
					}

					@Override
					public void onServerSetSignatureResult(PowaPINEnums.ServerResult result) {
						serverHandler.reset();

						sdk.getStateMachine().setCurrentEvent(PowaEvent.onServerSetSignatureResult);
						sdk.getShareObject().serverResult = result;

						if (sdk.getStateMachine().doAction() == true) {
							if (serverExternalEvents != null) {
								serverExternalEvents.onServerSetSignatureResult(result);
							}
						}
					}

					@Override
					public void onServerSetAdditionalDataResult(PowaPINEnums.ServerResult result)
					{
						serverHandler.reset();

						sdk.getStateMachine().setCurrentEvent(PowaEvent.onServerSetAdditionalDataResult);
						sdk.getShareObject().serverResult = result;

						if (sdk.getStateMachine().doAction() == true) {
							if (serverExternalEvents != null) {
								serverExternalEvents.onServerSetAdditionalDataResult(result);
							}
						}
					}

					@Override
					public void onServerGetTransactionListResult(PowaPINEnums.ServerResult result, List<PowaTransaction> transactionList) {
						serverHandler.reset();

						sdk.getStateMachine().setCurrentEvent(PowaEvent.onServerGetTransactionListResult);
						sdk.getShareObject().serverResult = result;
						sdk.getShareObject().serverTransactionList = transactionList;

						if (sdk.getStateMachine().doAction() == true) {
							if (serverExternalEvents != null) {
								serverExternalEvents.onServerGetTransactionListResult(result, transactionList);
							}
						}
					}
	};

	/**
	 * Constructor
	 *
	 * @param sdk
	 * 			PowaPINInternal
	 */
	public PowaServerManager(PowaPINInternal sdk){
		this.sdk = sdk;
	}

	/**
	 * Disconnect the SDK from the server
	 */
	public void disconnect()
	{
		// Does nothing before setServer has been called with a non-null server, since the handler
		// is only created there.
		if (getServerHandler() != null)
		{
			getServerHandler().reset();
		}
	}

	/**
	 * Property to store a server implementation
	 *
	 * @return Server
	 */
	public PowaServer getServer()
	{
		return this.server;
	}

	/**
	 * Property to store a server implementation
	 *
	 * @param server
	 *            A server implementation
	 */
	public void setServer(PowaServer server)
	{
		// Passing null clears the server but keeps the old handler and callback; a non-null server
		// gets a new handler and registers the internal listener again on each call.
		this.server = server;

		if (server != null) {
			this.serverHandler = new PowaServerHandler(server);

			serverExternalEvents = server.getCallback();

			// Listener registration is what routes server results into the state machine; without
			// it none of the server processes ever leave their state.
			PowaServerCallbackIntMgr.getInstance().addListener(serverInternalEvents);
		}
	}


	/**
	 * Get PowaServerHandler which communicates with the server
	 * @return Instance of PowaServerHandler
	 */
	public PowaServerHandler getServerHandler()
	{
		return this.serverHandler;
	}

	public PowaServerCallback getCallback()
	{
		return this.serverExternalEvents;
	}

	/**
	 * Logs in a user on the server.
	 *
	 * @param token1
	 * 				     The first login credential.
	 * @param token2
	 * 				     The second login credential.
	 * @param deviceID
	 * 			   		 The device's identifier.
	 *
	 * @throws PowaException when the login request cannot be made
	 */
	public void doServerUserLogin(String token1, String token2, String deviceID) throws PowaException
	{
		// A server and idle state are both required; the process and state are set before the
		// request, so a synchronous callback from the server finds them in place.
		validateServerProcess();
		sdk.getStateMachine().validateState(PowaPINStateMachine.State.State_1_0);

		sdk.getStateMachine().setCurrentProcess(PowaPINStateMachine.Process.serverLogin);
		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_4_0);

		server.doServerUserLogin(token1, token2, deviceID);
	}
	/**
	 * Sends a copy of a receipt to a destination.
	 *
	 * @param transactionID The transaction identifier.
	 * @param method        The delivery method of the receipt.
	 * @param destination   The destination address.
	 *
	 * @throws PowaException when the send receipt request cannot be made
	 */
	public void doServerSendReceipt(String transactionID, String method, String destination) throws PowaException
	{
		validateServerProcess();
		sdk.getStateMachine().validateState(PowaPINStateMachine.State.State_1_0);

		sdk.getStateMachine().setCurrentProcess(PowaPINStateMachine.Process.serverSendReceipt);
		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_5_0);

		server.doServerSendReceipt(transactionID, method, destination);
	}

	/**
	 * Set a signature for a transaction.
	 *
	 * @param transactionID The transaction identifier.
	 * @param signature     The signature data.
	 *
	 * @throws PowaException when the set signature request cannot be made
	 */
	public void doServerSetSignature(String transactionID, String signature) throws PowaException
	{
		validateServerProcess();
		sdk.getStateMachine().validateState(PowaPINStateMachine.State.State_1_0);

		// The order here is state then process, the reverse of login and receipt; both are set
		// before the request is sent.
		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_6_0);
		sdk.getStateMachine().setCurrentProcess(PowaPINStateMachine.Process.serverSetSignature);

		server.doServerSetSignature(transactionID, signature);
	}

	/**
	 * Gets the transaction list
	 *
	 * @param from          The start of the requested range.
	 * @param to            The end of the requested range.
	 * @param data          Additional request data.
	 *
	 * @throws PowaException when the transaction list request cannot be made
	 */
	public void doServerGetTransactionList(String from, String to, byte[] data) throws PowaException
	{
		validateServerProcess();
		sdk.getStateMachine().validateState(PowaPINStateMachine.State.State_1_0);

		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_8_0);
		sdk.getStateMachine().setCurrentProcess(PowaPINStateMachine.Process.serverGetTransactionList);

		server.doServerGetTransactionList(from,to,data);
	}

	/**
	 * Set additional data for a transaction.
	 *
	 * @param transactionID      The transaction identifier.
	 * @param productImage       The product image.
	 * @param latitude           The transaction latitude.
	 * @param longitude          The transaction longitude.
	 * @param productDescription The product description.
	 * @param transactionUTC     A timestamp representing the purchase time.
	 * @param customData         Merchant-specific data.
	 *
	 * @throws PowaException when the set additional data request cannot be made
	 */
	public void doServerSetAdditionalData(String transactionID, String productImage, String latitude, String longitude, String productDescription, long transactionUTC, Map<String, Object> customData) throws PowaException
	{
		validateServerProcess();
		sdk.getStateMachine().validateState(PowaPINStateMachine.State.State_1_0);

		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_7_0);
		sdk.getStateMachine().setCurrentProcess(PowaPINStateMachine.Process.serverSetAdditionalData);

		server.doServerSetAdditionalData(transactionID, productImage, latitude, longitude, productDescription, transactionUTC, customData);
	}

	/**
	 * Checks that a server implementation has been set.
	 */
	public void validateServerProcess()
	{
		if (server == null)
		{
			throw new PowaException(TAG,"Server driver has not been set. Please, call the init method first.");
		}
	}
}
