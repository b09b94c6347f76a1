package com.calbelia.android.sdk.powapin.core.server;

import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaTransaction;

import java.util.List;

/**
 * Holds the callback contracts. The class is package-private, so only this package can see them.
 */
final class PowaServerCallbackInterfaces {

	/**
	 * The base interface used by the SDK. Used to implement the callbacks in the application to communicate between the POWA SDK and the applications using the SDK.
	 */
	protected interface ServerCallbackInterface {
		/**
		 * The failure path: when a call fails, this is invoked instead of the specific result
		 * method.
		 */
		public abstract void onServerError(PowaPINEnums.BaseServerResult serverResult, String error);
	
		public abstract void onServerResponse(byte[] data, String transactionId, String msg);
		
		public abstract void onServerUserLoginResult(PowaPINEnums.LoginServerResult loginServerResult);
		
		public abstract void onServerSendReceiptResult(PowaPINEnums.ServerResult sendReceiptServerResult);
		
		public abstract void onServerSetSignatureResult(PowaPINEnums.ServerResult sendSignatureServerResult);
		
		public abstract void onServerGetTransactionListResult(PowaPINEnums.ServerResult sendGetTransactionListServerResult, List<PowaTransaction> transactionList);
		
		public abstract void onServerSetAdditionalDataResult(PowaPINEnums.ServerResult sendNoServerResult);
	}

	/**
	 * A marker sub-interface with no extra methods. The manager implements it so its dispatch
	 * methods match the full callback set.
	 */
	protected interface ServerCallbackInternalInterface extends ServerCallbackInterface {

	}
}
