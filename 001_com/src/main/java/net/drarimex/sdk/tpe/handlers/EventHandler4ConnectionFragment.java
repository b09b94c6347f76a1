/*
 * Android Handler that holds a fixed set of payment parameters captured at construction. For each
 * incoming message carrying a FluenceEvent, it passes that event and all those parameters to
 * PaymentManager.processConnectionEvent. Messages with any other obj, including null, are logged
 * and otherwise ignored.
 */
package net.drarimex.sdk.tpe.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import net.drarimex.sdk.tpe.PaymentAsyncTaskActions;
import net.drarimex.sdk.tpe.PaymentManager;
import net.alremex.bfi.fluence.api.FluenceEvent;

public class EventHandler4ConnectionFragment extends Handler {
	
	private PaymentManager paymentManager;
	private Context context;
	private String serverUrl;
	private double amount;
	private boolean refund;
	private String currencyCode;
	private String userId;
	private String terminalId;
	private String authenticationCode;
	private String phoneNumber;
	private String email;
	private String merchantRef;
	private PaymentAsyncTaskActions asyncTaskAction;
	
	/**
	 * Stores every argument unchanged. The same values are reused for every event the handler
	 * receives, so a different amount or merchant reference needs a new handler.
	 */
	public EventHandler4ConnectionFragment(PaymentManager paymentManager,Context context, String serverUrl,	
			double amount,boolean refund,String currencyCode,String userId, 
			String terminalId, String authenticationCode,String phoneNumber,String email, 
			String merchantRef, PaymentAsyncTaskActions asyncTaskAction) {
		
		this.paymentManager = paymentManager;
		this.context = context;
		this.serverUrl = serverUrl;
		this.amount = amount;
		this.refund = refund;
		this.currencyCode = currencyCode;
		this.userId = userId;
		this.terminalId = terminalId;
		this.authenticationCode = authenticationCode;
		this.phoneNumber = phoneNumber;
		this.email = email;
		this.merchantRef = merchantRef;
		this.asyncTaskAction = asyncTaskAction;
	}
	
	@Override
	public void handleMessage(Message message) {
		Log.v("PaymentManager","handleMessage():"+message.toString()+"\n"+
				"WHAT = "+message.what);
		// instanceof is false for null, so messages without an event skip the cast entirely.
		if (message.obj instanceof FluenceEvent) {
			FluenceEvent event = (FluenceEvent) message.obj;
			paymentManager.processConnectionEvent(event, context, serverUrl, amount, refund, currencyCode, userId, terminalId, authenticationCode, phoneNumber, email, merchantRef, asyncTaskAction);
		}
	}
}
