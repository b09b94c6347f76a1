package net.drarimex.sdk.tpe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapin.PowaPIN;
import com.calbelia.android.sdk.powapin.PowaPINCallback;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaTransaction;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallback;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallback;
import com.calbelia.android.sdk.powapin.drivers.ped.powapin.PowaPinPED;
import com.calbelia.android.sdk.powapin.drivers.server.simulation.PowaSimulationServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

import net.drarimex.sdk.tpe.asynctasks.FluenceProcessAsyncTask;
import net.drarimex.sdk.tpe.asynctasks.YomaniNetworkAsyncTask;
import net.drarimex.sdk.tpe.datas.PaymentResponse;
import net.drarimex.sdk.tpe.datas.YomaniPaymentRequest;
import net.drarimex.sdk.tpe.datas.YomaniPaymentResponse;
import net.drarimex.sdk.tpe.enums.AuthorizationCall;
import net.drarimex.sdk.tpe.enums.Delay;
import net.drarimex.sdk.tpe.enums.PaymentMethod;
import net.drarimex.sdk.tpe.enums.PaymentResponseCode;
import net.drarimex.sdk.tpe.enums.ResponseIndicatorField;
import net.drarimex.sdk.tpe.enums.TransactionStatus;
import net.drarimex.sdk.tpe.enums.TransactionType;
import net.drarimex.sdk.tpe.enums.YomaniTransactionStatus;
import net.drarimex.sdk.tpe.enums.YomaniTransactionType;
import net.drarimex.sdk.tpe.exceptions.AmountMaxLengthException;
import net.drarimex.sdk.tpe.exceptions.IncompatibleTerminalMethodException;
import net.drarimex.sdk.tpe.handlers.CheckoutMessageHandler;
import net.drarimex.sdk.tpe.handlers.EventHandler4ConnectionFragment;
import net.drarimex.sdk.tpe.terminalmethods.PowaPinTerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.TerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.XengoTerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.YomaniNetworkTerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.YomaniUSBPowaTerminalMethod;
import net.drarimex.sdk.tpe.timertasks.GetTransactionTask;
import net.drarimex.sdk.tpe.timertasks.PrepareDownloadTask;
import net.drarimex.sdk.tpe.wrappers.ShopServiceWrapper;
import net.alremex.bfi.fluence.api.Credentials;
import net.alremex.bfi.fluence.api.Fluence;
import net.alremex.bfi.fluence.api.FluenceEvent;
import net.alremex.bfi.fluence.api.FluenceFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class PaymentManager: This Class is a helper to simplify the Payment
 *        process. The developper doesn't have to retrieve the payment code.
 *        Terminal Methods must be add in this class in order of preferences.
 *        When a payment is proceeded, if a payment method is disabled, the next
 *        one in the list is try. If there is no payment method enabled, a error
 *        is thrown into the {@link PaymentResponse} object.
 *
 * @see TerminalMethod
 */
public class PaymentManager implements Handler.Callback {
	
	/**
	 * Tag
	 */
	public static final String TAG = "PaymentManager";
	
	/**
	 * POLLING_TIMER
	 */
	protected static final long POLLING_TIMER = 2000;
	
	/**
	 * XENGO_CONNECTION_TIMEOUT
	 */
	private static final int XENGO_CONNECTION_TIMEOUT = 10; // 10 seconds
	
	/**
	 * powaPIN instance
	 */
	private PowaPIN powaPIN;
	/**
	 * yomaniResponse
	 */
	protected YomaniPaymentResponse yomaniResponse;
	/**
	 * Fluence Adapter
	 */
	private static Fluence fluence;
	/**
	 * getTransactionTimer
	 */
	private Timer getTransactionTimer;
	/**
	 * messageHandler
	 */
	private CheckoutMessageHandler messageHandler;
	/**
	 * asyncTaskAction
	 */
	private PaymentAsyncTaskActions asyncTaskAction;
	/**
	 * previousStatus
	 */
	private int previousStatus = -1;
	/**
	 * fluenceServerUrl
	 */
	private String fluenceServerUrl;
	/**
	 * paymentResponse
	 */
	private PaymentResponse paymentResponse;
	/**
	 * Singleton pattern
	 */
	private static PaymentManager INSTANCE = null;
	/**
	 * terminalMethodList
	 */
	private ArrayList<TerminalMethod> terminalMethodList = new ArrayList<TerminalMethod>();
	/**
	 * terminalMethodList Iterator
	 */
	private Iterator<TerminalMethod> terminalMethodListIterator;
	/**
	 * initFinished
	 */
	private boolean initFinished;
	/**
	 * terminalMethodSucceeded
	 */
	private boolean terminalMethodSucceeded;
	/**
	 * handler
	 */
	private EventHandler4ConnectionFragment handler;
	/**
	 * check connection timeout
	 */
	private long fluenceConectionTimeoutTimestamp;
	/**
	 * check starting timeout
	 */
	private long fluenceStartingTimeoutTimestamp;
	/**
	 * Boolean for end a running payment.
	 */
	private boolean fluencePaymentStoped;
	/**
	 * Whether a fluence payment is running.
	 */
	private boolean isFluencePaymentRunning;
	/**
	 * Amount
	 */
	protected float amount;


	/**
	 * getInstance
	 * 
	 * @return PaymentManager instance
	 */
	public static PaymentManager getInstance() {
		// Test if INSTANCE has been initialize
		if (INSTANCE == null) {
			// Not initialize
			// Run an AsyncTask before creating the INSTANCE
			// AsyncTask have an empty doInBackground method
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					return null;
				}
			}.execute();
			// Initializing INSTANCE
			INSTANCE = new PaymentManager();
		}
		// Return the instance
		return INSTANCE;
	}

	/**
	 * 
	 * Add a TerminalMethod to the end of the TerminalMethod list
	 * 
	 * 
	 * @param terminalMethod
	 *            TerminalMethod object
	 * 
	 * @throws IncompatibleTerminalMethodException
	 * 
	 * @see TerminalMethod
	 */
	public void addTerminalMethod(
			TerminalMethod terminalMethod) throws IncompatibleTerminalMethodException {
		// Check the type needed
		if ((terminalMethod instanceof YomaniNetworkTerminalMethod)||(terminalMethod instanceof YomaniUSBPowaTerminalMethod)||(terminalMethod instanceof XengoTerminalMethod)||(terminalMethod instanceof PowaPinTerminalMethod)) {
			boolean alreadyAddedTerminalMethod = false;
			// Iterate into the TerminalMethod list
			for (TerminalMethod terminalmethodItem : terminalMethodList) {
				// Check if ids are equals
				if (terminalmethodItem.getId() == terminalMethod.getId()) {
					// Save result in a boolean
					alreadyAddedTerminalMethod = true;
				}
			}
			// Check if the terminal method is already in the list
			if (!alreadyAddedTerminalMethod) {
				// Add the terminal method to the terminalMethodList list
				Log.d(TAG, "addTerminalMethod" + terminalMethod);
				terminalMethodList.add(terminalMethod);
				if (terminalMethod instanceof XengoTerminalMethod) {
					try {
						// Save the xengo terminal method
						XengoTerminalMethod xengoTerminalMethod = (XengoTerminalMethod) terminalMethod;
						initialiseFluence(xengoTerminalMethod);
						// Reset BT receiver
						bReceiver = null;
						// Check if fluence is in the right state
						if (fluence.getPOSStatus() == Fluence.CONNECTED) {
							Log.d(TAG, "addTerminalMethod(): fluence adress: " + fluence);
							// Register the receiver for listening BT event disconnection
							registerBtReceiver(xengoTerminalMethod);
							Log.d(TAG, "addTerminalMethod(): fluence adress: " + fluence);
						}
						Log.d(TAG,  "addTerminalMethodinitialiseFluence():Fluence API ready");
					} catch (Exception e) {
						Log.e(TAG, "addTerminalMethodinitialiseFluence():Error [" + e + "]");
					}
					// Start Fluence and listen to BT disconnections
					if (fluence != null) {
						startPOS((XengoTerminalMethod) terminalMethod);
					}
				// Check if Powa Pin
				} else if (terminalMethod instanceof PowaPinTerminalMethod) {
					// Save the powaPin terminal method
					PowaPinTerminalMethod powaPinTerminalMethod = ((PowaPinTerminalMethod) terminalMethod);
					// Initialize PowaPin
					initPowaPinPayment(powaPinTerminalMethod.getContext(), powaPinTerminalMethod.getServerAdress(), powaPinTerminalMethod.getServerUser() , powaPinTerminalMethod.getServerPassword());
				}
			}
		} else {
			throw new IncompatibleTerminalMethodException();
		}
	}

	/**
	 * Get the added TerminalMethod list. This can be usefull for testing a
	 * payment method. Example: connexion between SDK and your server
	 * 
	 * @return TerminalMethod list
	 * @see TerminalMethod
	 */
	public List<TerminalMethod> getAddedTerminalMethods() {
		return terminalMethodList;
	}

	/**
	 * Remomve a terminalMethod
	 * 
	 * @param terminalMethod
	 *            TerminalMethod to remove
	 */
	public void removeTerminalMethod(TerminalMethod terminalMethod) {
		terminalMethodList.remove(terminalMethodList.indexOf(terminalMethod));
	}

	/**
	 * Clear the terminal method list
	 */
	public void clearTerminalMethodList() {
		terminalMethodList.clear();
	}

	/**
	 * Launch a payment with the selected payment method and return the
	 * result in the onPostExecute method of PaymentsAsyncTaskActions class
	 * 
	 * @param posNumber
	 *            posNumber
	 * @param transactionType
	 *            transactionType.
	 *            {@link TransactionType}
	 * @param amount
	 *            amount
	 * @param currencyCode
	 *            currencyCode
	 * @param phoneNumber
	 *            phoneNumber (for Fluence 2D code payment)
	 * @param email
	 *            email (for Fluence 2D code payment)
	 * @param asyncTaskAction
	 *            asyncTaskAction
	 */
	public void proceedPayment(final int posNumber,
			final TransactionType transactionType, final double amount,
			final String currencyCode, final String phoneNumber,
			final String email, final PaymentAsyncTaskActions asyncTaskAction) {

		// Initialize the variable and use proceedPaymentWithTerminalMethodSearch method with it
		initFinished = false;
		proceedPaymentWithTerminalMethodSearch(posNumber, transactionType,
				amount, currencyCode, phoneNumber, email, asyncTaskAction);
	}
	
	/**
	 * Internal proceedPayment method that search in a TerminalMethod list the first one that works.
	 * The method is recalled as long as there is a method to be tested.
	 * @param posNumber posNumber
	 * @param transactionType transactionType
	 * @param amount amount
	 * @param currencyCode currencyCode
	 * @param phoneNumber phoneNumber
	 * @param email email
	 * @param asyncTaskAction asyncTaskAction
	 */
	private void proceedPaymentWithTerminalMethodSearch(final int posNumber,
			final TransactionType transactionType, final double amount,
			final String currencyCode, final String phoneNumber,
			final String email, final PaymentAsyncTaskActions asyncTaskAction) {
		// Test if the initialization of the variable has been done
		if (!initFinished) {
			asyncTaskAction.onPrePayment();
			// Check the number of terminalMethods to try
			if (terminalMethodList.size() == 0) {
				Log.d(TAG, "No terminal method added");
				pushErrorPaymentResponseCode(asyncTaskAction,
						PaymentResponseCode.NO_METHOD_ADDED_FAILED);
				return;
			} else {
				terminalMethodListIterator = terminalMethodList.iterator();
				initFinished = true;
				terminalMethodSucceeded = false;
			}
		}
		// Check if there is a terminal method to run
		if (terminalMethodListIterator.hasNext()) {
			TerminalMethod terminalMethod = terminalMethodListIterator.next();
			PaymentAsyncTaskActions nextPaymentAsyncTaskActions = new PaymentAsyncTaskActionsWithTerminalMethodSearch(
					terminalMethod.getClass().getSimpleName(), posNumber,
					transactionType, amount, currencyCode, phoneNumber, email,
					asyncTaskAction);
			if (terminalMethod instanceof YomaniNetworkTerminalMethod) {
				YomaniNetworkTerminalMethod yomaniNetworkTerminalMethod = (YomaniNetworkTerminalMethod) terminalMethod;
				Log.d(TAG, "Try with YomaniNetworkTerminalMethod with ip "
						+ yomaniNetworkTerminalMethod.getHost() + " and port "
						+ yomaniNetworkTerminalMethod.getPort());
				YomaniTransactionType yomaniTransactionType = null;
				switch (transactionType) {
				case DEBIT:
					yomaniTransactionType = YomaniTransactionType.DEBIT;
					break;
				case CREDIT:
					yomaniTransactionType = YomaniTransactionType.CREDIT;
					break;
				case CANCEL:
					yomaniTransactionType = YomaniTransactionType.CANCEL;
					break;
				}
				proceedYomaniNetworkPayment(
						yomaniNetworkTerminalMethod.getHost(),
						yomaniNetworkTerminalMethod.getPort(), posNumber,
						amount,
						yomaniNetworkTerminalMethod.getReponseIndicatorField(),
						yomaniNetworkTerminalMethod.getEmittor(),
						yomaniTransactionType, currencyCode,
						yomaniNetworkTerminalMethod.getPrivateData(),
						yomaniNetworkTerminalMethod.getDelay(),
						yomaniNetworkTerminalMethod.getAuthorizationCall(),
						nextPaymentAsyncTaskActions);
			} else if (terminalMethod instanceof YomaniUSBPowaTerminalMethod) {
				Log.d(TAG, "Try with YomaniUSBPowaTerminalMethod");
				// Yomani over USB is not implemented: the next method is tried
				pushErrorPaymentResponseCode(nextPaymentAsyncTaskActions, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
			} else if (terminalMethod instanceof XengoTerminalMethod) {
				XengoTerminalMethod xengoTerminalMethod = (XengoTerminalMethod) terminalMethod;
				Log.d(TAG, "Try with XengoTerminalMethod with terminal id "
						+ xengoTerminalMethod.getTerminalId());
				boolean refund = false;
				switch (transactionType) {
				case DEBIT:
					refund = false;
					break;
				case CREDIT:
					refund = true;
					break;
				case CANCEL:
					refund = true;
					break;

				}
				proceedXengoPayment(xengoTerminalMethod.getContext(),
						xengoTerminalMethod.getServerUrl(),
						xengoTerminalMethod.getUpdateServerUrl(), amount, refund,
						currencyCode, xengoTerminalMethod.getUserId(),
						xengoTerminalMethod.getTerminalId(),
						xengoTerminalMethod.getAuthenticationCode(),
						phoneNumber, email, xengoTerminalMethod.getMerchantRef(),
						nextPaymentAsyncTaskActions);
			} else if (terminalMethod instanceof PowaPinTerminalMethod) {
				PowaPinTerminalMethod powaPinTerminalMethod = (PowaPinTerminalMethod) terminalMethod;
				Log.d(TAG, "Try with PowaPinTerminalMethod");
				proceedPowaPinPayment(powaPinTerminalMethod.getContext(), transactionType, amount, 0,
						nextPaymentAsyncTaskActions);
			}
		}
	}

	/**
	 * Set an error PaymentResponseCode to a PaymentResponse object and push the
	 * response in the AsyncTaskAction
	 * 
	 * @param paymentAsyncTaskActions
	 *            callback
	 * @param paymentResponseCode
	 *            code
	 */
	private void pushErrorPaymentResponseCode(
			PaymentAsyncTaskActions paymentAsyncTaskActions,
			PaymentResponseCode paymentResponseCode) {
		paymentResponse = new PaymentResponse();
		paymentResponse.setPaymentResponseCode(paymentResponseCode);
		paymentResponse.setTransactionStatus(TransactionStatus.REFUSED);
		// Push result in the onPostExecute
		paymentAsyncTaskActions.onPostPayment(paymentResponse);
	}

	/**
	 * Proceed a YomaniNetworkPayment in a background Thread that take the
	 * Network ip and the port of the terminal, fill some data and start the
	 * async task.
	 * 
	 * @param terminalIp
	 *            terminalIp
	 * @param terminalPort
	 *            terminalPort
	 * @param posNumber
	 *            posNumber
	 * @param amount
	 *            amount
	 * @param reponseIndicatorField
	 *            reponseIndicatorField
	 * @param paymentMethod
	 *            paymentMethod
	 * @param yomaniTransactionType
	 *            yomaniTransactionType
	 * @param currencyCode
	 *            currencyCode
	 * @param privateData
	 *            privateData
	 * @param delay
	 *            delay
	 * @param authorizationCall
	 *            authorizationCall
	 * @param asyncTaskAction
	 *            async Task action
	 */
	private void proceedYomaniNetworkPayment(final String terminalIp,
			final int terminalPort, final int posNumber,
			final double amount,
			final ResponseIndicatorField reponseIndicatorField,
			final PaymentMethod paymentMethod,
			final YomaniTransactionType yomaniTransactionType,
			final String currencyCode, final String privateData,
			final Delay delay, final AuthorizationCall authorizationCall,
			final PaymentAsyncTaskActions asyncTaskAction) {
		// Implement yomani nework payment
		yomaniResponse = new YomaniPaymentResponse();
		// Set responseIndicatorField in the object in order to be able to call
		// getting the response directly from the object
		yomaniResponse.setReponseIndicatorField(reponseIndicatorField);
		// Get the frame
		YomaniPaymentRequest yomaniPaymentRequestStart = new YomaniPaymentRequest(
				posNumber, amount, reponseIndicatorField, paymentMethod,
				yomaniTransactionType, currencyCode, privateData, delay,
				authorizationCall);
		// Print the frame in the console
		try {
			System.out.println("frame = " + yomaniPaymentRequestStart.getFrame());
		} catch (AmountMaxLengthException e1) {
			e1.printStackTrace();
		}
		// Do the operation in a background Thread.
		try {
			// Send the request frame to the YomaniNetworkAsyncTask
			new YomaniNetworkAsyncTask(
					yomaniPaymentRequestStart.getFrame(), asyncTaskAction,
					terminalIp, terminalPort) {
				@Override
				protected void processResult(String result) {
					// Check if the server do not run
					if (result == null) {
						// Push error in the asyncTaskAction
						pushErrorPaymentResponseCode(asyncTaskAction,
								PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
					} else {
						// Fill the yomaniResponse object with the result
						paymentResponse = new PaymentResponse();
						paymentResponse.setPaymentResponseCode(PaymentResponseCode.OK);
						yomaniResponse.setFrame(result);
						// Set the paymentResponse object with the result of the
						// terminal method
						paymentResponse.setAmount((float)yomaniResponse.getAmount());
						paymentResponse.setCurrencyCode(yomaniResponse
								.getCurrencyCode());
						// Check the transaction status to change the
						// transactionStatus field
						if (yomaniResponse.getTransactionStatus() == YomaniTransactionStatus.OPERATION_PERFORMED || yomaniResponse.getTransactionStatus() == YomaniTransactionStatus.REQUEST_CONSIDERED) {
							paymentResponse.setTransactionStatus(TransactionStatus.SUCCESS);
						} else {
							paymentResponse.setTransactionStatus(TransactionStatus.REFUSED);
						}
						// Return the paymentResponse object to the
						// onPostExecute()
						asyncTaskAction.onPostPayment(paymentResponse);
					}
				}
			}.execute();
		} catch (AmountMaxLengthException e) {
			// Push error in the asyncTaskAction
			pushErrorPaymentResponseCode(asyncTaskAction,
					PaymentResponseCode.AMOUNT_MAX_LENGHT_ERROR);
		}
	}

	/**
	 * @param context		Context
	 * @param serverUrl		Server url
	 * @param updateServerUrl		Update server url
	 * @param amount		Amount
	 * @param refund		Refund
	 * @param currencyCode	Currency code
	 * @param userId		User id
	 * @param terminalId	Terminal id
	 * @param authenticationCode	Authentication code
	 * @param phoneNumber	Phone number
	 * @param email			Email
	 * @param merchantRef	Merchant ref
	 * @param asyncTaskAction	Response listener
	 */
	private void proceedXengoPayment(final Context context,
			final String serverUrl, final String updateServerUrl, 
			final double amount, final boolean refund,
			final String currencyCode, final String userId, final String terminalId,
			final String authenticationCode, final String phoneNumber, final String email,
			final String merchantRef,
			final PaymentAsyncTaskActions asyncTaskAction) {
		
		// Init web service url
		this.asyncTaskAction = asyncTaskAction;
		fluenceServerUrl = serverUrl;
		isFluencePaymentRunning = false;
		
		// Check network connectivity
		if (haveNetworkConnection(context)) {
			// Reset the session id
			resetSessionId();
			// Get the update server version
		    PrepareDownloadTask updateTask = new PrepareDownloadTask(new Handler(this), updateServerUrl) {
		        @Override
		        protected void onPostExecute(Integer serverResponse) {
		        	Log.d(TAG, "onPostExecute():server Response : " + serverResponse);
		            if (serverResponse != null) {
		                final Integer updatesNb = serverResponse;
		
		                Log.d(TAG, "onPostExecute() : " + updatesNb + " POS update ");
		                if (updatesNb != null && updatesNb > 0) {
		                	Log.d(TAG, "The Xengo needs " + updatesNb + " POS update(s)");
		                }
		            } else {
		            	// Push error in the asyncTaskAction
						pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
						return;
		            }
		            // Start the Xengo only if POS is ready
		            if (fluence.getPOSStatus() == Fluence.CONNECTED) {
		            	Log.d(TAG, "start fluence EPOS");
		            	startEPOS(context);
						handler = new EventHandler4ConnectionFragment(PaymentManager.this,
								context, serverUrl, amount, refund, currencyCode, userId,
								terminalId, authenticationCode, phoneNumber, email, merchantRef,
								asyncTaskAction);
						fluence.addEventListener(handler);
						fluenceConectionTimeoutTimestamp = System.currentTimeMillis() + (XENGO_CONNECTION_TIMEOUT * 1000);
					} else {
						// Xengo POS is not started
						pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
		            }
		        }
		    };
		    Log.v(TAG, "getTerminalInfo() : [" + terminalId + "]");
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, terminalId);
		} else {
			// Push error in the asyncTaskAction
			pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
		}
	}
	
	private void initPowaPinPayment(final Context context, String serverAdress, final String serverUser, final String serverPassword) {
		
		// Get and select a PED if it's already connected
		if (powaPIN != null && powaPIN.isSDKInitialized() && powaPIN.getAvailablePEDs().size() > 0) {
			// Only the first available PED is selected
			powaPIN.selectPED(powaPIN.getAvailablePEDs().get(0));
		}
		
		// Callback for PED
		PowaPEDCallback pedCallbacks = new PowaPEDCallback() {
			@Override
			public void onPEDInitialised(PowaPINEnums.PEDInitResult initResult) {
				if (initResult.equals(PowaPINEnums.PEDInitResult.NOT_COMPLETED)) {
					Log.d(TAG, "Initialization was not completed.");
				}
				if (initResult.equals(PowaPINEnums.PEDInitResult.COMPLETED)) {
					Log.d(TAG, "Initialization was completed.");
				}
			}
			@Override
			public void onPEDFirmwareUpdateStarted() {
			}
			@Override
			public void onPEDFirmwareUpdateProgress(int progress) {
			}
			@Override
			public void onPEDFirmwareUpdateFinished(
					PowaPINEnums.FirmwareUpdateResult updateResult) {	
			}
			@Override
			public void onPEDConnectionResult(PowaPINEnums.ConnectionResult result) {
				Log.d(TAG, "onPEDConnectionResult result : " + result);
				if (powaPIN.getPED().isDeviceConnected()) {
					Log.d(TAG, powaPIN.getPED().getSelectedDevice().getName() + " selected");
				} else if (asyncTaskAction != null) {
					pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
				}
			}
			@Override
			public void onTransactionStarted() {
				asyncTaskAction.onTransactionStatusChange(TransactionStatus.STARTED);
			}
			@Override
			public void onAmountConfirmed(boolean isConfirmed) {
				asyncTaskAction.onTransactionStatusChange(TransactionStatus.RUNNING);
			}
			@Override
			public void onApplicationSelected(PowaApplication application) {	
			}
			@Override
			public void onSelectApplication(boolean select, List<PowaApplication> applicationList, int waitTime) {
			}
			@Override
			public void onPromptMessage(PowaPINEnums.PromptMessage messageId) {
				Log.d(TAG, "Prompt Message: " + messageId.toString() + ".");
			}
			@Override
			public void onDoOnlineAuthorizationRequest(String maskedPan, String label) {
				Log.d(TAG, "Online Authorization Request.");
			}
			@Override
			public void onDoOnlineAdviceRequest() {
				Log.d(TAG, "Online Advice Request.");
			}
			@Override
			public void onVerifySignature(int waitTime) {
				Log.d(TAG, "Signature verified.");
				// Send confirmation that verification was done
				try {
					powaPIN.setSignatureVerificationResult(true);
				} catch (Exception e) {
					// Nothing
				}
			}
			@Override
			public void onReadCard(String maskedPan, String label, byte[] data) {
				Log.d(TAG, "onReadCard " + maskedPan + " " + label + " " + data.toString());
			}
			@Override
			public void onTransactionFinished(PowaPINEnums.TransactionResult result) {
				Log.d(TAG, "Transaction finished: " + result.toString());
				// Set result to PaymentResponse object
				paymentResponse = new PaymentResponse();
				paymentResponse.setAmount(amount);
				paymentResponse.setPaymentResponseCode(PaymentResponseCode.OK);
				if (result == PowaPINEnums.TransactionResult.APPROVED) {
					asyncTaskAction.onTransactionStatusChange(TransactionStatus.SUCCESS);
					paymentResponse.setTransactionStatus(TransactionStatus.SUCCESS);
				} else {
					asyncTaskAction.onTransactionStatusChange(TransactionStatus.REFUSED);
					paymentResponse.setTransactionStatus(TransactionStatus.REFUSED);
				}
				// Return result
				asyncTaskAction.onPostPayment(paymentResponse);
			}
			@Override
			public void onDoOnlineConfigRequest() {
				Log.d(TAG, "Online Config Request.");
			}
			@Override
			public void onUpdateFinished() {
				Log.d(TAG, "Update Finished.");
			}
			@Override
			public void onTransactionError(PowaPINEnums.TransactionError error) {
				Log.d(TAG, "Transaction error: " + error.toString() + ".");
				asyncTaskAction.onTransactionStatusChange(TransactionStatus.REFUSED);
				pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.POWAPIN_TRANSACTION_ERROR);
			}
			@Override
			public void onNoUpdate() {
				Log.d(TAG, "No update required.");
			}
			@Override
			public void onUpdateStarted() {
				Log.d(TAG, "Update Started.");
			}
		};
		
		// Callback for sever
		PowaServerCallback serverCallbacks = new PowaServerCallback() {
			@Override
			public void onServerSetSignatureResult(PowaPINEnums.ServerResult result) {
			}
			@Override
			public void onServerSetAdditionalDataResult(PowaPINEnums.ServerResult result) {
			}
			@Override
			public void onServerGetTransactionListResult(PowaPINEnums.ServerResult result, List<PowaTransaction> transactions) {
			}
			@Override
			public void onServerError(PowaPINEnums.BaseServerResult error, String hostMessage) {
				Log.d(TAG, "Server Error: " + error.toString());		
			}
			@Override
			public void onServerResponse(String transactionId, String hostMessage) {
			}
			@Override
			public void onServerSendReceiptResult(PowaPINEnums.ServerResult result) {
			}
			@Override
			public void onServerUserLoginResult(PowaPINEnums.LoginServerResult result) {
				Log.d(TAG, "onServerUserLoginResult : " + result);
				if (result == PowaPINEnums.LoginServerResult.SUCCESSFUL) {
					// Only the first available PED is selected
					if (powaPIN.getAvailablePEDs().size() > 0) {
						powaPIN.selectPED(powaPIN.getAvailablePEDs().get(0));
					}
				}
			}
		};
		
		// CALBELIA SDK callback
		PowaPINCallback sdkCallback = new PowaPINCallback() {
			/**
			 * Initialize callback.
			 */
			@Override
			public void onInitialized() {
				powaPIN.doServerUserLogin(serverUser, serverPassword, "");
			}
			@Override
			public void onError() {
				// This is empty for now
			}
		};
		try {
			if (powaPIN != null) {
				return;
			}
			// Initialize the Pin Pad, Server and PowaPIN SDK
			PowaPinPED ped = new PowaPinPED(context, pedCallbacks);
			// Create sever simulation for moment
			PowaSimulationServer server = new PowaSimulationServer(context, serverCallbacks);
			// create powaPin
			powaPIN = new PowaPIN(context, ped, server);
			// initialize powaPin
			powaPIN.initializeSDK(sdkCallback);
		} catch (Exception e) {
			Log.d(TAG, "init powaPin error :" + e.getMessage());
			pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
		}
	}
	
	private void proceedPowaPinPayment(final Context applicationContext, final TransactionType transactionType, final double amount, final int taxAmount,
			final PaymentAsyncTaskActions asyncTaskAction) {
		
		// Set amount
		this.amount = (float) amount;
		// Set Callback
		this.asyncTaskAction = asyncTaskAction;
		
		// Check if PED is connected
		if (powaPIN.getPED().isConnected()) {
			try {
				Date date = new Date();
				
				// Convert amount to amount*100 format
				int transactionAmount = (int) Math.round(amount * 100);
				
				// Merchant's and application specific data collected for this transaction. Put any custom data fields into this map as key value pairs.
			    Map<String, Object> customData = new HashMap<String, Object>();
			    customData.put("merchant", null);
			    customData.put("idModel", "ext-record-8");
			    customData.put("status", null);
			    customData.put("statusMessage", null);
			    customData.put("deviceId", null);
			    customData.put("powaPinResponseData", null);
			    customData.put("tipAmount", "0");
			    customData.put("sequence", null);
			    customData.put("operation", new JSONObject("{\"id\":\"1\"}"));
			    customData.put("mode", new JSONObject("{\"id\":\"1\"}"));
			    customData.put("approvalCode", null);
			    customData.put("approvalNumber", null);
			    customData.put("accountSuffix", null);
			    customData.put("description", null);
			    customData.put("approved", null);
			    customData.put("respDescription", null);
			    customData.put("id", null);
			    customData.put("terminal", null);
			    customData.put("disposition", null);
			    customData.put("cardBrand", null);
			    customData.put("originalCreatedAt", null);
			    customData.put("transactionId", null);
			    customData.put("createdAt", null);
			    customData.put("originalTransactionId", null);
			    customData.put("geoLocation", "10.0000000,-20.0000000");
			    customData.put("pan", null);
			    customData.put("cardType", null);
			    customData.put("receiptEmailSMS", null);
			    customData.put("refundTotalAmount", null);
			    customData.put("refundableAmount", null);

			    // Amount details of this transaction. Values are specified in cents or minor units of currency.
			    // The total amount should be the sum of subTotalAmount, taxAmount and tipAmount.
			    customData.put("totalAmount", transactionAmount);
			    customData.put("taxAmount", taxAmount);
			    customData.put("subTotalAmount", transactionAmount - taxAmount);

				customData.put("transactionDate", "2014-07-16T14:42:19");
				customData.put("swipe", "false");
			    
				// Add additional Data
				powaPIN.doServerSetAdditionalData("", "", "", "", "", 0, customData);
	
			    // Start the transaction; as with Xengo, a credit or a cancel refunds the amount, with no original sale given
				if (transactionType == TransactionType.DEBIT) {
					powaPIN.startTransaction(PowaPINEnums.Operation.SALE, transactionAmount, date.getTime());
				} else {
					powaPIN.startTransaction(PowaPINEnums.Operation.REFUND, transactionAmount, date.getTime(), 0, null);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (PowaException e) {
				pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
			}
		} else {
			pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
		}
	}

	/**
	 * Bluetooth disconnection receiver
	 */
	private BroadcastReceiver bReceiver;
	/**
	 * Check if the device have a network connection
	 * 
	 * @param context app context
	 * @return boolean value
	 */
	public boolean haveNetworkConnection(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Get the active network info from the connectivity manager
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Check if connectivity manager find a network
		return activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * @param xengoTerminalMethod
	 *            XengoTerminalMethod object
	 */
	private void initialiseFluence(XengoTerminalMethod xengoTerminalMethod) {
		// Delete current fluence if it exist
		deleteCurrentFluenceObject(xengoTerminalMethod);
		try {
			// Initialise credentials
			Log.d(TAG, "initialiseFluence():Preparation of creation of Fluence API");
			Credentials credentials = new Credentials(xengoTerminalMethod.getUserId(),
					xengoTerminalMethod.getTerminalId(), true);
			Log.d(TAG, "addTerminalMethodinitialiseFluence():Creating API");
			// Initialise Fluence
			fluence = FluenceFactory.getInstance(
					(Activity) xengoTerminalMethod.getContext(), credentials,
					new Properties());
			Log.d(TAG, "addTerminalMethodinitialiseFluence():Fluence API created [" + fluence + "]");

		} catch (Exception e) {
			Log.w(TAG, "initialiseFluence():Error [" + e + "]");
		}
	}

	/**
	 * Delete current fluence object if it exist
	 */
	private void deleteCurrentFluenceObject(XengoTerminalMethod xengoTerminalMethod) {
		if (fluence != null) {
			Log.d(TAG, "deleteCurrentFluenceObject():");
			// SDK stop EPOS
			stopEPOS();
			// Wait
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
			// SDK stop POS
			stopPOS(xengoTerminalMethod);
			// Wait
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
			// Unregister receiver
			Log.d(TAG, "deleteCurrentFluenceObject(): unregister the bluetooth receiver associated to the current fluence object");
			unregisterBtReceiver(xengoTerminalMethod);
			// Release the old instance
			FluenceFactory.releaseInstance();
		}
	}

	/**
	 * Launches the EPOS start request if the device is connected to the network
	 * 
	 * @param context
	 *            activity context
	 * @return false on failure, true otherwise
	 */
	protected boolean startEPOS(Context context) {
		if (fluence.getEPOSStatus() != Fluence.CONNECTED) {
			// Check if the device is connected to the network
			if (haveNetworkConnection(context)) {
				// Start EPOS
				fluence.startEPOS();
			}
		}
		if (fluence.getEPOSStatus() == Fluence.CONNECTED) {
			return true;
		}

		return false;
	}

	/**
	 * Stop EPOS if it's started
	 */
	protected void stopEPOS() {
		if (fluence != null && fluence.getEPOSStatus() == Fluence.CONNECTED) {
			fluence.stopEPOS();
		}
	}

	/**
	 * Launches the POS start request
	 * 
	 * @return false on failure, true otherwise
	 */
	protected boolean startPOS(XengoTerminalMethod xengoTerminalMethod) {
		boolean result = false;
		if (fluence.getPOSStatus() != Fluence.CONNECTED) {
			result = fluence.startPOS();
			// Register receiver
			registerBtReceiver(xengoTerminalMethod);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Stop POS if it's started
	 */
	protected void stopPOS(XengoTerminalMethod xengoTerminalMethod) {
		if (fluence != null && fluence.getPOSStatus() == Fluence.CONNECTED) {
			fluence.stopPOS();
			// Unregister receiver
			unregisterBtReceiver(xengoTerminalMethod);
		}
	}

	/**
	 * 
	 * @param xengoTerminalMethod the terminal method providing the context
	 */
	private void registerBtReceiver(XengoTerminalMethod xengoTerminalMethod) {
		// Only when a fluence object exists
		if (fluence != null) {
			// In case a receiver already exist, just log the case and do nothing
			if (bReceiver == null) {
				Log.v(TAG, "registerBtReceiver():");
				// Initialize the receiver
				bReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d(TAG, "BroadcastReceiver() : onReceive() : Bluetooth BroadcastReceiver: intent "
								+ intent);

						String blueetothDisconnected1 = "android.bluetooth.device.action.ACL_DISCONNECTED";
						String blueetothDisconnected2 = "android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED";
						String blueetothDisconnectedRequested1 = "android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED";
						String blueetothDisconnectedRequested2 = "android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED";
						
				        if (intent.getAction().equalsIgnoreCase(blueetothDisconnected1) 
				        		|| intent.getAction().equalsIgnoreCase(blueetothDisconnected2)
				        		|| intent.getAction().equalsIgnoreCase(blueetothDisconnectedRequested1)
				        		|| intent.getAction().equalsIgnoreCase(blueetothDisconnectedRequested2)) {
				            Log.d(TAG, "BroadcastReceiver() : onReceive() : Bluetooth ACTION_ACL_DISCONNECTED");
				            // In case the Bluetooth POS are disconnected, just stop and release the current BFI object
				            stopPOS(xengoTerminalMethod);
				            fluence.processBTEvent(intent);
				            // Unregister the receiver 
				            unregisterBtReceiver(xengoTerminalMethod);
						}
					}
				};

				xengoTerminalMethod.getContext().registerReceiver(bReceiver,
						new IntentFilter(
										"android.bluetooth.device.action.ACL_DISCONNECTED"));
				
				xengoTerminalMethod.getContext().registerReceiver(bReceiver,
						new IntentFilter(
										"android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED"));
			} else {
				Log.w(TAG, "registerBtReceiver() : a bluetooth receiver already exist");
			}
		}
	}

	/**
	 * 
	 * @param xengoTerminalMethod the terminal method providing the context
	 */
	private void unregisterBtReceiver(XengoTerminalMethod xengoTerminalMethod) {
		// Only when a fluence object exists
		if (fluence != null) {
			// Test if a receiver already exist
			if (bReceiver != null) {
				Log.v(TAG,
						"unregisterBtReceiver(): unregister the bluetooth receiver associated to the current fluence object");
				try {
					// Unregister the existant receiver
					xengoTerminalMethod.getContext().unregisterReceiver(bReceiver);
				} catch (Exception e) {
				}
				// Reset receiver variable
				bReceiver = null;
			}
		}
	}

	/**
	 * Set the session id
	 * 
	 * @param sessionId
	 *            the session id
	 */
	public static void setSessionId(String sessionId) {
		Log.d(TAG, "setSessionId() : " + sessionId);
		fluence.setSessionId(sessionId);
	}

	/**
	 * Get the session id
	 * 
	 * @return the session id
	 */
	public static String getSessionId() {
		String sessionId = fluence.getSessionId();
		Log.d(TAG, "getSessionId() : " + sessionId);
		return sessionId;
	}

	/**
	 * Reset the session id
	 */
	public static void resetSessionId() {
		Log.d(TAG, "resetSessionId() : ");
		if (getSessionId() != null) {
			setSessionId("");
		}
	}

	/** 
	 * Handle message return be handler
	 * @param msg 
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Get message
		String serverResponse = (String) msg.obj;
		Log.v(TAG, "handleMessage() : Server response = " + serverResponse);
		switch (msg.what) {
		case FluenceProcessAsyncTask.OK:
            getTransactionTimer = new Timer();
            messageHandler = new CheckoutMessageHandler(this);
            // Timer task
            GetTransactionTask transactionTask = new GetTransactionTask(messageHandler, serverResponse, fluenceServerUrl);
            // Run checkout refresh fluence status every POLLING_TIMER milliseconds
            getTransactionTimer.schedule(transactionTask, 0, POLLING_TIMER);
            // Set state that indicate that is the first time that the payment is running
            fluencePaymentStoped = false;
            // Get the code a display
            System.out.println(serverResponse);
            break;
		case FluenceProcessAsyncTask.KO:
			// Stop EPOS
			fluence.stopEPOS();
			// Get the code a display
			System.out.println("KO (" + serverResponse + ")");
			// Push error in the asyncTaskAction
			pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
			break;
		case ShopServiceWrapper.SESSION_ID:
			// Set session id
			fluence.setSessionId(serverResponse);
			break;
		default:
			break;
		}

		// Not used
		return false;
	}

	/** 
	 * Called periodically by {@link CheckoutMessageHandler}
	 * 
	 * @param data status data
	 */
	public void updateFluenceStatus(HashMap<String, String> data) {
		// Check if time out
		if (fluenceStartingTimeoutTimestamp == -1) {
			// Init timeout timestamp
			fluenceStartingTimeoutTimestamp = System.currentTimeMillis()
					+ (POLLING_TIMER * 5);
			// Stop here
			return;
		} else if (System.currentTimeMillis() > fluenceStartingTimeoutTimestamp && !isFluencePaymentRunning) {
			// Timeout error
			Log.d(TAG, "proceedFluencePayment timeout!");
			// Stop check
			stopFluenceCheck();
			// Push error in the asyncTaskAction
			pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
			// Stop here
			return;
		}
		// Get status
		int status = 1000;
		try {
			// Try to get the status value
			status = Integer.valueOf(data.get("mainStatus"));
		} catch (Exception e) {
		}
		Log.d(TAG, "updateFluenceStatus : " + status);
		// Check if the status has change
		if (status != previousStatus && !fluencePaymentStoped) {
			switch (status) {
			case 0:
				asyncTaskAction.onTransactionStatusChange(TransactionStatus.STARTED);
				// Reset timeout timestamp
				fluenceStartingTimeoutTimestamp = System.currentTimeMillis()
						+ (POLLING_TIMER * 5);
				break;
			case 1:
				// Set boolean
				isFluencePaymentRunning = true;
				Log.d(TAG, "Fluence payment running");
				asyncTaskAction.onTransactionStatusChange(TransactionStatus.RUNNING);
				break;
			case 2:
				// Stop check
				stopFluenceCheck();
				// Payment success
				asyncTaskAction.onTransactionStatusChange(TransactionStatus.SUCCESS);
				// Set result to PaymentResponse object
				paymentResponse = new PaymentResponse();
				paymentResponse.setTransactionStatus(TransactionStatus.SUCCESS);
				paymentResponse.setPaymentResponseCode(PaymentResponseCode.OK);
				// Get amount
				String amountValue = data.get("amount");
				// Check the amount var
				if (amountValue != null && amountValue.length() > 0) {
					// Set the amount
					float amount = Float.parseFloat(amountValue);
					paymentResponse.setAmount(amount / 100);
				}
				// Return the paymentResponse object to the onPostExecute()
				asyncTaskAction.onPostPayment(paymentResponse);
			break;
			case 3:
				// Stop check
				stopFluenceCheck();
				// Test if payment was running
				if (previousStatus > 0) {
					// Payment failed
					asyncTaskAction.onTransactionStatusChange(TransactionStatus.REFUSED);
					// Set result to PaymentResponse object
					paymentResponse = new PaymentResponse();
					paymentResponse.setTransactionStatus(TransactionStatus.REFUSED);
					paymentResponse.setPaymentResponseCode(PaymentResponseCode.OK);
					// Return the paymentResponse object to the onPostExecute()
					asyncTaskAction.onPostPayment(paymentResponse);
				} else {
					// Payment internal error 
					pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.PAYMENT_METHOD_INIT_ERROR);
				}
			break;
			default:
				Log.d(TAG, "updateFluenceStatus : status '" + status + "' not known");
				break;
			}
		}
		previousStatus = status;
	}
	
	/**
	 * Stop checking fluence status
	 */
	private void stopFluenceCheck() {
		// Remove handler listener
		if (handler != null) {
			fluence.removeEventListener(handler);
		}
		// Stop FluenceStatus check
		fluencePaymentStoped = true;
		if (getTransactionTimer != null) {
			getTransactionTimer.cancel();
			getTransactionTimer.purge();
			getTransactionTimer = null;
		}
	}

	/**
	 * 
	 * @param event
	 * @param context
	 * @param serverUrl
	 * @param amount
	 * @param refund
	 * @param currencyCode
	 * @param userId
	 * @param terminalId
	 * @param authenticationCode
	 * @param phoneNumber
	 * @param email
	 * @param merchantRef
	 * @param asyncTaskAction
	 */
	public void processConnectionEvent(final FluenceEvent event,
			final Context context, final String serverUrl, final double amount,
			final boolean refund, final String currencyCode, final String userId,
			final String terminalId, final String authenticationCode, final String phoneNumber,
			final String email, final String merchantRef,
			final PaymentAsyncTaskActions asyncTaskAction) {
		
		// Set result to PaymentResponse object
		paymentResponse = new PaymentResponse();
		// Check the connection status
		Log.d(TAG, "proceedFluencePaymentprocessPayment() : fluence.getPOSStatus() : "
						+ fluence.getPOSStatus());
		Log.d(TAG, "proceedFluencePaymentprocessPayment() : fluence.getEPOSStatus() : "
						+ fluence.getEPOSStatus());
		// Check if the connexion with POS and server are initialized 
		if (fluence.getEPOSStatus() == Fluence.CONNECTED
				&& fluence.getPOSStatus() == Fluence.CONNECTED) {
			// Mean that POS and Server are connected
			// Reset timeout timestamp
			fluenceStartingTimeoutTimestamp = -1;
			previousStatus = -1;
			// Remove handler listener
			fluence.removeEventListener(handler);
			// Get the message to print
			String montantStr = amount + "";
			// Formate the amount
			if (montantStr.indexOf('.') > 0) {
				// If amount have a decimal place not equal to 1
				if (montantStr.indexOf('.') == montantStr.length() - 2) {
					//add one 
					montantStr = montantStr + "0";
				}
			} else {
				// If amount have no decimal place;
				montantStr = montantStr + ".00";
			}
			montantStr = montantStr.replace('.', ',');
		    FluenceProcessAsyncTask processTask = new FluenceProcessAsyncTask(new Handler(this), serverUrl);
		    String logStr = "proceedFluencePaymentprocessPayment() : [" + terminalId + ", " + montantStr + ", "
			+ (phoneNumber == null?"":phoneNumber + ", ")
			+ (email == null ?"":email + ", ")
			+ (merchantRef == null ? "" : merchantRef) + "]";
		    Log.d(TAG, logStr);
		    processTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, terminalId, montantStr, phoneNumber, email, merchantRef, refund);
		} else if (System.currentTimeMillis() > fluenceConectionTimeoutTimestamp) {
			Log.d(TAG, "Timeout");
			stopFluenceCheck();
			// Error
			if (fluence.getPOSStatus() != Fluence.CONNECTED) {
				// Push error in the asyncTaskAction
				pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.FLUENCE_POS_CONNECTION_ERROR);
			} else if (fluence.getEPOSStatus() != Fluence.CONNECTED) {
				// Push error in the asyncTaskAction
				pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.FLUENCE_EPOS_CONNECTION_ERROR);
			} else {
				// Push error in the asyncTaskAction
				pushErrorPaymentResponseCode(asyncTaskAction, PaymentResponseCode.FLUENCE_POS_AND_EPOS_CONNECTION_ERROR);
			}
		}
	} 


	/**
	 * This class is used to implement the search of a terminal method that work
	 * in a TerminalMethodList
	 * 
	 */
	class PaymentAsyncTaskActionsWithTerminalMethodSearch implements
			PaymentAsyncTaskActions {
		private String terminalMethodName;
		private int posNumber;
		private double amount;
		private String currencyCode;
		private String phoneNumber;
		private String mail;
		private TransactionType transactionType;
		private PaymentAsyncTaskActions asyncTaskAction;

		/**
		 * Constructor of the PaymentAsyncTaskActionsWithTerminalMethodSearch
		 * 
		 * @param terminalMethodName
		 *            terminalMethodName
		 * @param posNumber
		 *            posNumber
		 * @param transactionType
		 *            transactionType
		 * @param amount
		 *            amount
		 * @param currencyCode
		 *            currencyCode
		 * @param phoneNumber
		 *            phoneNumber
		 * @param mail
		 *            mail
		 * @param asyncTaskAction
		 *            asyncTaskAction
		 */
		public PaymentAsyncTaskActionsWithTerminalMethodSearch(
				String terminalMethodName, int posNumber,
				TransactionType transactionType, double amount,
				String currencyCode, String phoneNumber, String mail,
				PaymentAsyncTaskActions asyncTaskAction) {
			this.terminalMethodName = terminalMethodName;
			this.posNumber = posNumber;
			this.transactionType = transactionType;
			this.amount = amount;
			this.currencyCode = currencyCode;
			this.phoneNumber = phoneNumber;
			this.mail = mail;
			this.asyncTaskAction = asyncTaskAction;
		}

		/**
		 * onTransactionStatusChange
		 */
		@Override
		public void onTransactionStatusChange(
				TransactionStatus transactionStatus) {
			Log.d(TAG, terminalMethodName + " onTransactionStatusChange transactionStatus : " + transactionStatus);
			// Push event in the asyncTaskAction
			asyncTaskAction.onTransactionStatusChange(transactionStatus);
		}

		@Override
		public void onPrePayment() {
			Log.d(TAG, terminalMethodName + " onPrePayment");
		}

		/**
		 * onPostPayment
		 */
		@Override
		public void onPostPayment(PaymentResponse response) {
			Log.d(TAG, terminalMethodName + " onPostPayment response : "
					+ response);
			// Test result
			if (response.getPaymentResponseCode() == PaymentResponseCode.OK) {
				terminalMethodSucceeded = true;
				asyncTaskAction.onPostPayment(response);
			} else {
				if (terminalMethodListIterator.hasNext()) {
					proceedPaymentWithTerminalMethodSearch(posNumber,
							transactionType, amount, currencyCode, phoneNumber,
							mail, asyncTaskAction);
				} else if (!terminalMethodSucceeded) {
					Log.d(TAG, "All TerminalMethod failed");
					pushErrorPaymentResponseCode(asyncTaskAction,
							PaymentResponseCode.ALL_METHODS_FAILED);
				}
			}
		}
	}

}
