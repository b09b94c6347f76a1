package com.calbelia.android.sdk.powapin.core.server;

/**
 * Used as generic callback for server calls.
 */
public abstract class PowaServerCallback extends PowaServerCallbackBase {
    
    /**
     * Called after doServerConfigurationRequest is called when the server is used for configuration.
     * 
	 * When server calls in general fail, onServerError will be called. If not, the method will be called.
     * 
     * @param result Result from server.
	 * @param msg Message from the server.
     */
	public abstract void onServerResponse(String result, String msg);

}
