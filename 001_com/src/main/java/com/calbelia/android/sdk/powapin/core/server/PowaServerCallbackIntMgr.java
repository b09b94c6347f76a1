package com.calbelia.android.sdk.powapin.core.server;

import com.calbelia.android.powapos.common.base.PowaCallbackIntMgr;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaTransaction;

import java.util.List;

/**
* Dispatches server callbacks to all registered listeners.
*/
public final class PowaServerCallbackIntMgr extends PowaCallbackIntMgr<PowaServerCallbackInt> implements PowaServerCallbackInterfaces.ServerCallbackInternalInterface {

	/**
	 * The single shared instance, created on the first getInstance call. All server results are
	 * routed through it.
	 */
	protected static PowaServerCallbackIntMgr instance;
	
	protected PowaServerCallbackIntMgr() {
		// Calls the base reset before the instance is handed out, so dispatch starts from a fresh
		// state.
		reset();
	}	
		
	/**
	* Method that is used to get a single instance of this class
	* 
	* @return instance
	*/
	public static PowaServerCallbackIntMgr getInstance() {
	    if (instance == null) {
	        instance = new PowaServerCallbackIntMgr();
	    }
	    return instance;
	}
	
    /**
     * Called after any of the server calls. This method overrides other server event callbacks when server calls fail.
     */
	@Override
	public void onServerError(PowaPINEnums.BaseServerResult serverResult, String error) {
		// Every registered listener receives every event. Nothing filters by id, so a listener
		// must ignore results for requests it did not make.
		for (PowaServerCallbackInt listener : listeners) {
			listener.onServerError(serverResult, error);
		}	
	}

    /**
     * Called after doServerConfigurationRequest is called when the server is used for configuration.
     * 
	 * When server calls in general fail, onServerError will be called. If not, the method will be called.
     * 
     * @param data Data from server.
	 * @param msg Message from the server.
     */
	@Override
	public void onServerResponse(byte[] data, String transactionId, String msg) {
		// Data may be null when the server sends none.
		for (PowaServerCallbackInt listener : listeners) {
			listener.onServerResponse(data, transactionId, msg);
		}	
	}

    /**
     * Called after doServerUserLogin is called.
     * 
     * @param loginServerResult Result from server.
     */
	@Override
	public void onServerUserLoginResult(PowaPINEnums.LoginServerResult loginServerResult) {
		for (PowaServerCallbackInt listener : listeners) {
			listener.onServerUserLoginResult(loginServerResult);
		}	
	}

    /**
     * Called after doServerSendReceipt is called.
     * 
     * @param sendReceiptServerResult Result from server.
     */
	@Override
	public void onServerSendReceiptResult(PowaPINEnums.ServerResult sendReceiptServerResult) {
		for (PowaServerCallbackInt listener : listeners) {
			listener.onServerSendReceiptResult(sendReceiptServerResult);
		}	
	}

    /**
     * Called after doServerSetSignature is called.
     * 
     * @param sendSignatureServerResult Result from server.
     */
	@Override
	public void onServerSetSignatureResult(PowaPINEnums.ServerResult sendSignatureServerResult) {
		for (PowaServerCallbackInt listener : listeners) {
			listener.onServerSetSignatureResult(sendSignatureServerResult);
		}	
	}

    /**
     * Called after doServerSetAdditionalData is called.
     * 
     * @param sendNoServerResult Result from server.
     */
	@Override
	public void onServerSetAdditionalDataResult(PowaPINEnums.ServerResult sendNoServerResult) {
		for (PowaServerCallbackInt listener : listeners) {
			listener.onServerSetAdditionalDataResult(sendNoServerResult);
		}	
	}
	
    /**
     * Called after doServerGetTransactionList is called.
     */
	@Override
	public void onServerGetTransactionListResult(PowaPINEnums.ServerResult sendGetTransactionListServerResult, List<PowaTransaction> transactionList) {
		for (PowaServerCallbackInt listener : listeners) {
			// The transaction list is null when the handler reports a timeout.
			listener.onServerGetTransactionListResult(sendGetTransactionListServerResult, transactionList);
		}	
	}

}
