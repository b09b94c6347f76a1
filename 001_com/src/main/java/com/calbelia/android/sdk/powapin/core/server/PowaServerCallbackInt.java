package com.calbelia.android.sdk.powapin.core.server;

import com.calbelia.android.powapos.common.base.PowaCallbackInt;

/**
* Internal callback for server calls, identified by an id.
*/
public abstract class PowaServerCallbackInt extends PowaServerCallbackBase implements PowaCallbackInt {

	/**
	 * Identifies this listener. It is set once at construction and never changed.
	 */
	private String id;
	
	public PowaServerCallbackInt(String id) {
		this.id = id;
	}
	
	/**
	 * Returns the id given at construction, as PowaCallbackInt requires.
	 */
	@Override
	public String getId() { return id; }
    
    /**
     * Called after doServerConfigurationRequest is called when the server is used for configuration.
     * 
	 * When server calls in general fail, onServerError will be called. If not, the method will be called.
     * 
     * @param data data received from the server. Passed when available.
     * @param transactionId Transaction ID.
	 * @param msg Message from the server.
     */
	public abstract void onServerResponse(byte[] data, String transactionId, String msg);

}
