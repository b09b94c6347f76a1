/*
 * Base for server implementations: it keeps the context, the callback, a session token that starts
 * as an empty string, and a map of extra fields that subclasses merge into outgoing JSON. Setting
 * additional data stores only the custom map and reports success at once through the shared
 * callback manager, with no request made. setAdditionalDataToJSON later copies that map into a
 * request body.
 */
package com.calbelia.android.sdk.powapin.core.server;

import android.content.Context;

import com.calbelia.android.sdk.powapin.core.PowaPINEnums;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PowaBaseServer {
	protected Context activity;
	protected String token;
	protected PowaServerCallback callback;
	protected Map<String,Object> additionalData;		
	
	/**
	 * Public constructor for PowaBaseServer
	 * @param activity context of the application to use
	 * @param callback PowaServerCallback to which to return the server responses
	 */
	public PowaBaseServer(Context activity, PowaServerCallback callback) {
		this.activity = activity;
		this.callback = callback;
		this.token = "";
	}

	public void doServerSetAdditionalData(String transactionID, String productImage, String latitude, String longitude, String productDescription, long transactionUTC, Map<String,Object> customData) {
		this.additionalData = customData;
		// The result goes to every listener registered with the singleton manager, not to the
		// callback field.
		PowaServerCallbackIntMgr.getInstance().onServerSetAdditionalDataResult(PowaPINEnums.ServerResult.SUCCESSFUL);
	}
	
	public PowaServerCallback getCallback() {
		return this.callback;
	}
	
	protected String getToken() {
		return this.token;
	}
	
	protected void setToken(String token) {
		this.token = token;
	}	
	
	/**
	 * Adds all additional data into JSONObject
	 */
	protected JSONObject setAdditionalDataToJSON(JSONObject json) {
		// Reads the map saved by doServerSetAdditionalData, so that call must come first; each key
		// is turned into a string.
		Iterator it = additionalData.entrySet().iterator();
		while (it.hasNext()) {
	        Entry pairs = (Entry) it.next();
	        
	        // An entry that JSONObject rejects is skipped, and the remaining entries are still
	        // copied.
	        try {
	        	json.put(pairs.getKey().toString(), pairs.getValue());
	        }
	        catch (JSONException e) {	
			}
		}
		
		return json;
	}	
}
