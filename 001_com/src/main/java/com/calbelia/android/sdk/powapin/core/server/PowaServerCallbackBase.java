package com.calbelia.android.sdk.powapin.core.server;

import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaTransaction;

import java.util.List;

/**
 * The base abstract class used by the SDK.
 */
abstract class PowaServerCallbackBase {

	/**
	 * Called after any of the server calls. This method overrides other server event callbacks when server calls fail.
	 */
	public abstract void onServerError(PowaPINEnums.BaseServerResult serverResult, String error);	

	/**
	 * Called after doServerUserLogin is called.
	 * 
	 * @param userLoginServerResult Result from server.
	 */
	public abstract void onServerUserLoginResult(PowaPINEnums.LoginServerResult userLoginServerResult);

	/**
	 * Called after doServerSendReceipt is called.
	 */
	public abstract void onServerSendReceiptResult(PowaPINEnums.ServerResult sendReceiptServerResult);

	/**
	 * Called after doServerSetSignature is called.
	 */
	public abstract void onServerSetSignatureResult(PowaPINEnums.ServerResult sendSignatureServerResult);

	/**
	 * Called after doServerGetTransactionList is called.
	 */
	public abstract void onServerGetTransactionListResult(PowaPINEnums.ServerResult sendGetTransactionListServerResult, List<PowaTransaction> transactionList);

	/**
	 * Responds to the server call after doServerSetAdditionalData.
	 */
	public abstract void onServerSetAdditionalDataResult(PowaPINEnums.ServerResult sendNoServerResult);

}
