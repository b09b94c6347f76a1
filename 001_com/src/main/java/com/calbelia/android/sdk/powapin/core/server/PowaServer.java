package com.calbelia.android.sdk.powapin.core.server;

import com.calbelia.android.sdk.powapin.core.PowaPINEnums;

import java.util.Map;

/**
 * Interface used to configure new server implementations.
 */
public interface PowaServer {

	/**
	 * Return the instantiated {@link PowaServerCallback}.
	 */
    public abstract PowaServerCallback getCallback();

    /**
	 * Perform server configuration request with the given server. 
	 */    
	public abstract void doServerConfigurationRequest(byte[] data, int time);

	/**
	 * Perform server login with the POWA Server.
	 * 
	 * @param username The email address of the user.
	 * @param password User password.
	 * @param device_id unique ID of mobile device.
	 */
	public abstract void doServerUserLogin(String username, String password, String device_id);

	/**
	 * Used to send an email or an SMS with a URL to the user to the receipt.
	 * 
	 * @param transactionId Transaction ID received from the server.
	 * @param method How the receipt is sent.
	 * @param destination Email address or mobile number.
	 */	    
	public abstract void doServerSendReceipt(String transactionId, String method, String destination);

	/**
	 * Used to send signature img to the server.
	 * 
	 * @param transactionId Transaction ID received from the server.
	 * @param signature Signature
	 */	
	public abstract void doServerSetSignature(String transactionId, String signature);

	/**
	 * Gets list of transactions from server.
	 * 
	 * @param from Starting date
	 * @param to End date
	 * @param device_id unique ID of mobile device.
	 */		
	public abstract void doServerGetTransactionList(String from, String to, byte[] device_id);	
	
	/**
	 * Sends a transaction request. Time is the wait budget in seconds; op and pt are passed
	 * through to the server unchanged.
	 */
	public abstract void doServerTransactionRequest(byte[] data, int time, PowaPINEnums.Operation op, PowaPINEnums.PayloadType pt);
	
	/**
	 * Attaches extra data to a transaction. The outcome, including a timeout, is reported through
	 * onServerSetAdditionalDataResult rather than onServerResponse.
	 */
	public abstract void doServerSetAdditionalData(String transactionID, String productImage, String latitude, String longitude, String productDescription, long transactionUTC, Map<String,Object> customData);	
}
