/*
 * Runs a payment by trying the registered terminal methods in the order they were added, until one
 * of them reports an OK response code. proceedPayment resets the search, and each failed attempt's
 * wrapped callback calls proceedPaymentWithTerminalMethodSearch again to move the shared iterator
 * one step on. For a XengoTerminalMethod, addTerminalMethod creates the Fluence instance and
 * starts its POS side, then proceedFluencePayment starts EPOS and waits for connection events.
 * processConnectionEvent launches FluenceProcessAsyncTask with a Handler bound to this object, and
 * handleMessage then starts a polling timer. updateFluenceStatus turns each mainStatus into
 * callbacks and ends the payment. The Fluence steps share state through fields, such as
 * asyncTaskAction, the timestamps, previousStatus and paymentResponse, so only one payment can be
 * in progress at a time.
 */
package net.drarimex.sdk.tpe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import net.drarimex.sdk.tpe.terminalmethods.TerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.XengoTerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.YomaniNetworkTerminalMethod;
import net.drarimex.sdk.tpe.terminalmethods.YomaniUSBPowaTerminalMethod;
import net.drarimex.sdk.tpe.timertasks.GetTransactionTask;
import net.alremex.bfi.fluence.api.Credentials;
import net.alremex.bfi.fluence.api.Fluence;
import net.alremex.bfi.fluence.api.FluenceEvent;
import net.alremex.bfi.fluence.api.FluenceFactory;

public class PaymentManager implements Handler.Callback {
	
	/**
	 * In seconds. Both deadlines multiply it by 1000, so each one lands 10000 ms after it is set.
	 */
	private static final int XENGO_CONNECTION_TIMEOUT = 10;
	
	/**
	 * Cursor over terminalMethodList for the current payment. Each re-entry into the search
	 * advances it by exactly one method.
	 */
	private Iterator<TerminalMethod> terminalMethodListIterator;
	/**
	 * Period in milliseconds between GetTransactionTask runs. The first run starts with no delay.
	 */
	protected static final long POLLING_TIMER = 2000;
	private Timer getTransactionTimer;
	private CheckoutMessageHandler messageHandler;
	/**
	 * Epoch-millisecond deadline for both POS and EPOS to report CONNECTED. It is set in
	 * proceedFluencePayment and checked on each connection event.
	 */
	private long fluenceConectionTimeoutTimestamp;
	/**
	 * Holds -1 while no deadline is armed. It is reset to -1 on connection and armed by the first
	 * status 0 seen afterwards.
	 */
	private long fluenceStartingTimeoutTimestamp;
	/**
	 * Caller callbacks for the current Fluence payment. They are kept here because handleMessage
	 * and updateFluenceStatus do not receive them as arguments.
	 */
	private PaymentAsyncTaskActions asyncTaskAction;
	private String fluenceServerUrl;
	/**
	 * Connection listener registered with fluence in proceedFluencePayment. It is removed once
	 * both sides connect, or on timeout.
	 */
	private EventHandler4ConnectionFragment handler;
	/**
	 * Shared API instance created in addTerminalMethod. The Fluence payment methods dereference it
	 * without a null check.
	 */
	private Fluence fluence;
	/**
	 * Last mainStatus seen. It is -1 before the first poll of a payment, so any first status
	 * counts as a change.
	 */
	private int previousStatus = -1;
		
	/**
	 * Created eagerly when the class is initialised.
	 */
	private static PaymentManager INSTANCE = new PaymentManager();
	
	private ArrayList<TerminalMethod> terminalMethodList = new ArrayList<TerminalMethod>();

	
	/**
	 * Set false by proceedPayment so that the next search call builds a fresh iterator and calls
	 * onPrePayment once.
	 */
	private boolean initFinished;

	private PaymentResponse paymentResponse;

	protected YomaniPaymentResponse yomaniResponse;

	/**
	 * Set only by the Xengo wrapper on OK. It is read when the iterator runs out.
	 */
	private boolean terminalMethodSucceeded;
	
	/**
	 * INSTANCE is assigned at class initialisation and never reassigned here, so every call
	 * returns the same object.
	 */
	public static PaymentManager getInstance() {
		if(INSTANCE==null) return new PaymentManager();
		else return INSTANCE;
	}

	/**
	 * Rejects any other TerminalMethod type with IncompatibleTerminalMethodException. A method
	 * whose getId equals that of one already in the list is ignored silently. A newly added
	 * XengoTerminalMethod also creates the Fluence instance from its credentials and starts POS.
	 */
	public void addTerminalMethod(TerminalMethod terminalMethod) throws IncompatibleTerminalMethodException {
		//Only YomaniNetwork, YomaniUSBPowa and Xengo terminal methods are accepted, each id only once
		if (terminalMethod instanceof YomaniNetworkTerminalMethod
				|| terminalMethod instanceof YomaniUSBPowaTerminalMethod
				|| terminalMethod instanceof XengoTerminalMethod) {
			
			boolean alreadyAddedTerminalMethod = false;
			// The loop does not break, but any single match is enough to set the flag.
			for(TerminalMethod tm : terminalMethodList)
				//In case of same terminal method already added we skip it
				if(tm.getId()==terminalMethod.getId())
					alreadyAddedTerminalMethod = true;
			
			if(!alreadyAddedTerminalMethod) {
				Log.d("PaymentManager", "addTerminalMethod"+terminalMethod);
				//We add the new terminalMethod in list
				terminalMethodList.add(terminalMethod);
				
				if(terminalMethod instanceof XengoTerminalMethod){
					try {

						XengoTerminalMethod xengoTM = ((XengoTerminalMethod)terminalMethod);
						Credentials credentials = new Credentials(xengoTM.getUserId(), xengoTM.getTerminalId(), xengoTM.getAuthenticationCode());
								
						
						Log.d("PaymentManager", "addTerminalMethodinitialiseFluence():Creating API");
						// The method's context is cast to Activity. Any exception thrown here,
						// including a failed cast, is caught below, and the method stays in the
						// list.
						fluence = FluenceFactory.getInstance((Activity)xengoTM.getContext(), credentials, new Properties());
						Log.d("PaymentManager", "addTerminalMethodinitialiseFluence():Fluence API created ["+fluence+"]");
						
						BroadcastReceiver receiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent data) {
								fluence.processBTEvent(data);
							}
						};
						Log.d("PaymentManager", "addTerminalMethodinitialiseFluence():Fluence API ready");
					} catch (Exception ex) {
						// Failures are only logged. The caller gets no exception and the terminal
						// method remains registered.
						Log.e("PaymentManager", "addTerminalMethodinitialiseFluence():Error ["+ex+"]");
					}
					
					// If creation fails, fluence may be null or hold an earlier instance; a null
					// one is not started.
					if (fluence != null) {
						fluence.startPOS();
					}

				}
			}
			
		} else {
			throw new IncompatibleTerminalMethodException();
		}
			
 	}
	
	/**
	 * Results reach the caller only through asyncTaskAction callbacks, which can fire long after
	 * this method returns.
	 */
	public void proceedPayment(int posNumber, TransactionType transactionType, double amount, String currencyCode, PaymentAsyncTaskActions asyncTaskAction) {
		initFinished = false;
		proceedPaymentWithTerminalMethodSearch(posNumber, transactionType,amount, currencyCode, asyncTaskAction);
	}
	
	/**
	 * Tries one method per call. Example with [YomaniNetwork, Xengo]: the first call sends the
	 * Yomani frame, and on NETWORK_ERROR its wrapper calls back in to try Xengo. If that fails
	 * too, a third call finds the iterator exhausted and reports ALL_METHODS_FAILED.
	 */
	private void proceedPaymentWithTerminalMethodSearch(int posNumber, TransactionType transactionType, double amount, String currencyCode, PaymentAsyncTaskActions asyncTaskAction) {	
			
		if (!initFinished) {	
			// Runs only on the first call of a search, so the caller gets onPrePayment once per
			// payment.
			asyncTaskAction.onPrePayment();
			// With no methods, the caller gets onPrePayment followed at once by
			// NO_METHOD_ADDED_FAILED, and no iterator is created.
			if(terminalMethodList.size()==0) {
				Log.d("PaymentManager", "No terminal method added");
				paymentResponse=new PaymentResponse();
				paymentResponse.setPaymentResponseCode(PaymentResponseCode.NO_METHOD_ADDED_FAILED);
				asyncTaskAction.onPostPayment(paymentResponse);
				return;
			} else {
				terminalMethodListIterator = terminalMethodList.iterator();
				initFinished = true;
				
				terminalMethodSucceeded = false;
			}
		} 
			
		if(terminalMethodListIterator.hasNext()) {
			TerminalMethod terminalMethod = terminalMethodListIterator.next();
			if (terminalMethod instanceof YomaniNetworkTerminalMethod) {
				final YomaniNetworkTerminalMethod yomaniNetworkTerminalMethod = (YomaniNetworkTerminalMethod)terminalMethod;
				Log.d("PaymentManager", "Try with YomaniNetworkTerminalMethod with ip "+yomaniNetworkTerminalMethod.getHost()+" and port "+yomaniNetworkTerminalMethod.getPort());
				
				// Any TransactionType other than the three below leaves this null.
				YomaniTransactionType yomaniTransactionType=null;
				switch (transactionType) {
					case DEBIT      : yomaniTransactionType = YomaniTransactionType.DEBIT;break;
					case CREDIT     : yomaniTransactionType = YomaniTransactionType.CREDIT;break;
					case CANCEL     : yomaniTransactionType = YomaniTransactionType.CANCEL;break;
					default : break;
				}
				
				proceedYomaniNetworkPayment(
						yomaniNetworkTerminalMethod.getHost(), 
						yomaniNetworkTerminalMethod.getPort(), 
						posNumber, 
						amount, 
						yomaniNetworkTerminalMethod.getReponseIndicatorField(), 
						yomaniNetworkTerminalMethod.getEmittor(), 
						yomaniTransactionType, 
						currencyCode, 
						yomaniNetworkTerminalMethod.getPrivateData(), 
						yomaniNetworkTerminalMethod.getDelay(), 
						yomaniNetworkTerminalMethod.getAuthorizationCall(), 
						new PaymentAsyncTaskActions() {
							@Override
							public void onTransactionStatusChange(
									TransactionStatus transactionStatus) {
								asyncTaskAction.onTransactionStatusChange(transactionStatus);
							}
			
							// Left empty because the caller already received onPrePayment at the
							// start of the search.
							@Override
							public void onPrePayment() {
							}
			
							@Override
							public void onPostPayment(PaymentResponse response) {
								Log.d("PaymentManager", "YomaniNetworkTerminalMethod response "+response);
								// Only OK ends the search. A frame carrying a refused status still
								// comes back as OK, so it is final.
								if(response.getPaymentResponseCode()==PaymentResponseCode.OK)
									asyncTaskAction.onPostPayment(response);
								else {
									proceedPaymentWithTerminalMethodSearch(posNumber, transactionType, amount, currencyCode, asyncTaskAction);
								}
							}
			
		});
			
			} else if (terminalMethod instanceof YomaniUSBPowaTerminalMethod) {
				Log.d("PaymentManager", "Try with YomaniUSBPowaTerminalMethod");
			} else if (terminalMethod instanceof XengoTerminalMethod) {
				final XengoTerminalMethod xengoTerminalMethod = (XengoTerminalMethod)terminalMethod;
				Log.d("PaymentManager", "Try with XengoTerminalMethod with terminal id "+xengoTerminalMethod.getTerminalId());
				
				// DEBIT maps to false, while CREDIT and CANCEL both map to true.
				boolean refund = false; //in case of refund
				switch (transactionType) {
					case DEBIT      : refund = false;break; 
					case CREDIT     : refund = true;break; 
					case CANCEL     : refund = true;break; 
					default : break;
				}
				
				proceedFluencePayment(
						xengoTerminalMethod.getContext(),
						xengoTerminalMethod.getServerUrl(),
					    amount, 
					    refund,
					    currencyCode,
						xengoTerminalMethod.getUserId(),
						xengoTerminalMethod.getTerminalId(),
						xengoTerminalMethod.getAuthenticationCode(),
						xengoTerminalMethod.getPhoneNumber(),
						xengoTerminalMethod.getMail(),
						xengoTerminalMethod.getMerchantRef(),
						new PaymentAsyncTaskActions() {
							@Override
							public void onTransactionStatusChange(
									TransactionStatus transactionStatus) {
								Log.d("PaymentManager", "XengoTerminalMethod onTransactionStatusChange transactionStatus : "+transactionStatus);
								asyncTaskAction.onTransactionStatusChange(transactionStatus);
							}
			
							@Override
							public void onPrePayment() {
								Log.d("PaymentManager", "XengoTerminalMethod onPrePayment");
							}
			
							@Override
							public void onPostPayment(PaymentResponse response) {
								Log.d("PaymentManager", "XengoTerminalMethod onPostPayment response : "+response);
								if(response.getPaymentResponseCode()==PaymentResponseCode.OK) {
									// Records success so that an exhausted iterator does not
									// report ALL_METHODS_FAILED.
									terminalMethodSucceeded = true;
									asyncTaskAction.onPostPayment(response);
								}
								else {
									proceedPaymentWithTerminalMethodSearch(posNumber, transactionType, amount, currencyCode, asyncTaskAction);
								}
							}
			
		});
				
			}
		} else {
			// Reached when the last method in the list has failed and called back in.
			if(!terminalMethodSucceeded) {
				Log.d("PaymentManager", "All TerminalMethod failed");
				paymentResponse=new PaymentResponse();
				paymentResponse.setPaymentResponseCode(PaymentResponseCode.ALL_METHODS_FAILED);
				asyncTaskAction.onPostPayment(paymentResponse);
			}
		}
	}
	/**
	 * Builds a request frame and sends it to host and port on a YomaniNetworkAsyncTask.
	 * processResult maps the reply to a PaymentResponse and passes it to the wrapper callback.
	 */
	private void proceedYomaniNetworkPayment(String host, int port, int posNumber, double amount, ResponseIndicatorField reponseIndicatorField, PaymentMethod emittor, YomaniTransactionType transactionType, String currencyCode, String privateData, Delay delay, AuthorizationCall authorizationCall, PaymentAsyncTaskActions asyncTaskAction) {
		
		paymentResponse=new PaymentResponse();
		yomaniResponse = new YomaniPaymentResponse();
		yomaniResponse.setReponseIndicatorField(reponseIndicatorField);
		
		YomaniPaymentRequest request = new YomaniPaymentRequest(posNumber,amount,reponseIndicatorField, emittor,transactionType,currencyCode,privateData,delay,authorizationCall);
		// getFrame may throw AmountMaxLengthException. This first call only prints the frame,
		// while the second call below sends the AMOUNT_MAX_LENGHT_ERROR response.
		try {
			System.out.println("frame = "+request.getFrame());
		} catch (AmountMaxLengthException e1) {		
			e1.printStackTrace();
		}
		try {
			YomaniNetworkAsyncTask callServer = new YomaniNetworkAsyncTask(request.getFrame(),asyncTaskAction,host,port){
	
				@Override
				protected void processResult(String result) {
					// A null result is taken as a failed exchange with the terminal.
					if (result==null) {
						paymentResponse.setPaymentResponseCode(PaymentResponseCode.NETWORK_ERROR);
					} else {
						paymentResponse.setPaymentResponseCode(PaymentResponseCode.OK);
						yomaniResponse.setFrame(result);
						paymentResponse.setAmount((float) yomaniResponse.getAmount());
						paymentResponse.setCurrencyCode(paymentResponse.getCurrencyCode());
						// OPERATION_PERFORMED and REQUEST_CONSIDERED map to SUCCESS, and every
						// other status maps to REFUSED. The response code stays OK in both cases.
						if ((yomaniResponse.getTransactionStatus() == YomaniTransactionStatus.OPERATION_PERFORMED) || (yomaniResponse.getTransactionStatus() == YomaniTransactionStatus.REQUEST_CONSIDERED)) {
							paymentResponse.setTransactionStatus(TransactionStatus.SUCCESS);
						} else {
							paymentResponse.setTransactionStatus(TransactionStatus.REFUSED);
						}
					}
					asyncTaskAction.onPostPayment(paymentResponse);
				}
				
			};
			
			callServer.execute();
	
		} catch (AmountMaxLengthException e) {
			// The wrapper sees a non-OK code, so the search moves on to the next method.
			paymentResponse.setPaymentResponseCode(PaymentResponseCode.AMOUNT_MAX_LENGHT_ERROR);
			asyncTaskAction.onPostPayment(paymentResponse);
		}
	}
	
	/**
	 * Does not pay by itself. It stores the callbacks and server URL for handleMessage, starts
	 * EPOS, registers the listener and arms the connection deadline. The payment continues in
	 * processConnectionEvent.
	 */
	private void proceedFluencePayment(final Context context, String serverUrl, final double amount, final boolean refund, 
			final String currencyCode, final String userId, final String terminalId, final String authenticationCode, final String phoneNumber,
			final String email, final String merchantRef, PaymentAsyncTaskActions asyncTaskAction) {
		
		this.asyncTaskAction = asyncTaskAction;
		fluenceServerUrl = serverUrl;
		asyncTaskAction.onPrePayment();
		
		Log.d("PaymentManager", "start fluence EPOS");
		fluence.startEPOS();
		
		handler = new EventHandler4ConnectionFragment(this, context, serverUrl, amount, refund, currencyCode, userId, terminalId, authenticationCode, phoneNumber, email, merchantRef, asyncTaskAction);
		fluence.addEventListener(handler);
		
		// Example: called at T ms, the deadline is T + 10000.
		fluenceConectionTimeoutTimestamp = System.currentTimeMillis() + 1000*XENGO_CONNECTION_TIMEOUT;
	}
		
	/* Called by the Server response handler */
	public boolean handleMessage(Message msg) {
		String serverResponse = (String) msg.obj;
		Log.v("PaymentManager:", "handleMessage() : Server response = "+ serverResponse);
		
		switch (msg.what) {
			case 100:
				fluence.setSessionId(serverResponse);
				paymentResponse=new PaymentResponse();
				paymentResponse.setTransactionStatus(TransactionStatus.REFUSED);
				paymentResponse.setPaymentResponseCode(PaymentResponseCode.NETWORK_ERROR);
				asyncTaskAction.onPostPayment(paymentResponse);
				break;
			case 1:
				fluence.stopEPOS();
				System.out.println("KO ("+serverResponse+")");
				paymentResponse=new PaymentResponse();
				paymentResponse.setTransactionStatus(TransactionStatus.REFUSED);
				paymentResponse.setPaymentResponseCode(PaymentResponseCode.NETWORK_ERROR);
				asyncTaskAction.onPostPayment(paymentResponse);
				break;
			case 0:
				// Set timertask to get latest transaction status by polling server.
				getTransactionTimer = new Timer();
				messageHandler = new CheckoutMessageHandler(this);
				GetTransactionTask transactionTask = new GetTransactionTask(messageHandler,serverResponse,fluenceServerUrl);
				// The first run is immediate, and the task repeats every POLLING_TIMER ms, so
				// every 2 s, until cancelled.
				getTransactionTimer.schedule(transactionTask, 0, POLLING_TIMER);
				
				System.out.println(serverResponse); 
		
				break;
			default:
				break;
		}
		// Returning false reports the message as not handled.
		return false;
	}
	
	/**
	 * Past an armed start deadline, it stops EPOS, reports REFUSED with NETWORK_ERROR and cancels
	 * polling. Otherwise it reads mainStatus and acts only when the value differs from the
	 * previous one.
	 */
	public void updateFluenceStatus(HashMap<String, String> data) {
			
			if(fluenceStartingTimeoutTimestamp!=-1 && System.currentTimeMillis() > fluenceStartingTimeoutTimestamp) {
				Log.d("PaymentManager", "proceedFluencePayment timeout!");
				fluence.stopEPOS();
				Log.d("PaymentManager", "stop fluence EPOS");
				paymentResponse=new PaymentResponse();
				paymentResponse.setTransactionStatus(TransactionStatus.REFUSED);
				paymentResponse.setPaymentResponseCode(PaymentResponseCode.NETWORK_ERROR);
				asyncTaskAction.onPostPayment(paymentResponse);
				getTransactionTimer.cancel();
			} else {
				int status = -99;
				try {
					// A missing or non-numeric value makes Integer.valueOf throw. The status then
					// stays -99, which falls into the refusal branch.
					status = Integer.valueOf(data.get("mainStatus"));
				} catch (Exception ex) {
				}
				Log.d("PaymentManager:", "updateFluenceStatus : "+status);
				
				
				// Only a change of status triggers callbacks, so repeated polls with the same
				// value stay silent. previousStatus is reset when a new payment starts, so its
				// first status always gets a callback.
				if (status!= previousStatus) {
					//starting
					if(status==0) {
						// Armed only once, by the first 0 after connection. Later repeats of 0 do
						// not push the deadline back.
						if(fluenceStartingTimeoutTimestamp==-1) {
							fluenceStartingTimeoutTimestamp = System.currentTimeMillis() + 1000*XENGO_CONNECTION_TIMEOUT;
						}
						asyncTaskAction.onTransactionStatusChange(TransactionStatus.STARTED);
					//transaction in progress
					} else if(status>0 && status<100) {
						asyncTaskAction.onTransactionStatusChange(TransactionStatus.RUNNING);
					//transaction OK
					} else if(status==100) {
						fluence.stopEPOS();
						Log.d("PaymentManager", "stop fluence EPOS");
						asyncTaskAction.onTransactionStatusChange(TransactionStatus.SUCCESS);
						paymentResponse=new PaymentResponse();
						paymentResponse.setTransactionStatus(TransactionStatus.SUCCESS);
						paymentResponse.setPaymentResponseCode(PaymentResponseCode.OK);
						
						String amountString = data.get("amount");
					
						// The amount arrives in hundredths. Example: "1250" gives 1250 / 100 =
						// 12.5.
						if(amountString!=null && amountString.length()>0) {
							float amount = Float.parseFloat(amountString);
							paymentResponse.setAmount(amount/100);
						}
						asyncTaskAction.onPostPayment(paymentResponse);
						getTransactionTimer.cancel();
					//transaction KO
					} else {
						fluence.stopEPOS();
						Log.d("PaymentManager", "stop fluence EPOS");
						asyncTaskAction.onTransactionStatusChange(TransactionStatus.REFUSED);
						paymentResponse=new PaymentResponse();
						paymentResponse.setTransactionStatus(TransactionStatus.REFUSED);
						paymentResponse.setPaymentResponseCode(PaymentResponseCode.OK);
						
						asyncTaskAction.onPostPayment(paymentResponse);
						getTransactionTimer.cancel();
					}		
				}
	
				// Updated after every poll that did not time out, whether or not the status
				// changed.
				previousStatus = status;
			}
	}

	/**
	 * Called for connection events with the values the listener was built with. Once both sides
	 * are connected, it resets the start timeout and status tracking, stops listening and sends
	 * the payment. Before that, it gives up only after the connection deadline has passed.
	 */
	public void processConnectionEvent(FluenceEvent event, final Context context, String serverUrl, double amount, boolean refund, String currencyCode,
			String userId, String terminalId, String authenticationCode, String phoneNumber,
			String email, String merchantRef,
			PaymentAsyncTaskActions asyncTaskAction) {
				paymentResponse=new PaymentResponse();
				Log.d("PaymentManager", "proceedFluencePaymentprocessPayment() : fluence.getPOSStatus() : "+fluence.getPOSStatus());
				Log.d("PaymentManager", "proceedFluencePaymentprocessPayment() : fluence.getEPOSStatus() : "+fluence.getEPOSStatus());
				//status 4: connected
				if (fluence.getEPOSStatus() == Fluence.CONNECTED && fluence.getPOSStatus() == Fluence.CONNECTED) {
					
					fluenceStartingTimeoutTimestamp=-1;
					previousStatus = -1;
					fluence.removeEventListener(handler);
					
					// Turns the amount into two decimals with a comma. Example: 12.5 gives "12.5",
					// then "12.50", then "12,50". 12.0 gives "12.00", then "12,00".
					String formattedAmount = ""+amount;
					if(formattedAmount.indexOf('.')>0) {
						if(formattedAmount.indexOf('.')==formattedAmount.length()-2)
							formattedAmount+="0";
					} else {
						formattedAmount+=".00";
					}
					formattedAmount = formattedAmount.replace('.', ',');
					
					// new Handler(this) binds to the calling thread's Looper, so results are
					// delivered to handleMessage on that thread. It requires a thread that has a
					// Looper.
					FluenceProcessAsyncTask task = new FluenceProcessAsyncTask(new Handler(this),serverUrl);
					
					Log.d("PaymentManager", "proceedFluencePaymentprocessPayment() : " +
							"["+terminalId+", "
							+formattedAmount+", "
							+(phoneNumber== null ? "":phoneNumber) +", "
							+(email== null ? "":email) +", "
							+(merchantRef== null ? "":merchantRef) +"]");
					// Call asynchronous connection/authentication task
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, terminalId, formattedAmount, phoneNumber, email, merchantRef, refund);
				} else {
					// Events that arrive before the deadline without both sides connected are
					// ignored, and the next event checks again.
					if(System.currentTimeMillis()>fluenceConectionTimeoutTimestamp){
						Log.d("PaymentManager", "Timeout");
						fluence.removeEventListener(handler);
						fluence.stopEPOS();
						Log.d("PaymentManager", "stop fluence EPOS");
						
						// POS is checked first, so when both sides are down the caller gets
						// FLUENCE_POS_CONNECTION_ERROR.
						if ( fluence.getPOSStatus() != Fluence.CONNECTED ) {
							paymentResponse.setPaymentResponseCode(PaymentResponseCode.FLUENCE_POS_CONNECTION_ERROR);
						} else if ( fluence.getEPOSStatus() != Fluence.CONNECTED ) {
							paymentResponse.setPaymentResponseCode(PaymentResponseCode.FLUENCE_EPOS_CONNECTION_ERROR);
						} else {
							paymentResponse.setPaymentResponseCode(PaymentResponseCode.FLUENCE_POS_AND_EPOS_CONNECTION_ERROR);
						}
						asyncTaskAction.onPostPayment(paymentResponse);
					}
				}
			}
	
}
