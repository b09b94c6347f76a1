/*
 * Android Handler that takes messages whose obj is a string map and passes each map to the
 * PaymentManager's updateFluenceStatus. Every failure, including an obj of the wrong type, is
 * caught and logged, so no exception leaves handleMessage.
 */
package net.drarimex.sdk.tpe.handlers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import net.drarimex.sdk.tpe.PaymentManager;

public class CheckoutMessageHandler extends Handler {

	private static final String TAG = "net.drarimex.sdk.yomani.handlers";
	private static final String LOG_PREFIX = "CheckoutMessageHandler:";

	private PaymentManager paymentManager;

	public CheckoutMessageHandler(PaymentManager paymentManager) {
		super();
		this.paymentManager = paymentManager;
	}

	@Override
	public void handleMessage(Message msg) {
		Log.d(TAG, new StringBuilder("Handling message [").append(msg).append("]").toString());
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, String> checkoutStatusUpdate = (HashMap<String, String>) msg.obj;
			paymentManager.updateFluenceStatus(checkoutStatusUpdate);

		} catch (Exception e) {
			Log.v(TAG, new StringBuilder(LOG_PREFIX).append("Cannot update view [").append(e).append("]").toString());
		}
	}
}
