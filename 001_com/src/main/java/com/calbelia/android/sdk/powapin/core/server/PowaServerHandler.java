/*
 * Wraps another PowaServer with a local timeout. Each call bundles its forwarding call and its
 * timeout reaction into a ServerRequest, and doServerRequest starts a TimeoutThread before
 * forwarding. Only one request is tracked, in currentRequest, so starting a new call stops the
 * previous timer. When the timer expires, the matching result method on the callback manager
 * singleton receives CONNECTION_TIMEOUT. The timer length lives in the shared time field, and only
 * configuration and transaction requests change it.
 */
package com.calbelia.android.sdk.powapin.core.server;

import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.sdk.common.utils.TimeoutThread;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;

import java.util.Map;

public class PowaServerHandler implements PowaServer {

    PowaServer server;
    /**
     * Timer of the most recent request; it stays null until the first request that has a positive
     * time.
     */
    TimeoutThread timeout;
    /**
     * Seconds for the timer. It starts at 40 and is replaced by transformTime, so login, receipt,
     * signature, list and additional-data calls reuse whatever value the last configuration or
     * transaction request left.
     */
    int time;
    int substract;
    ServerRequest currentRequest;
    
    private final static String TAG = "PowaServerHandler";
    
    public PowaServerHandler(PowaServer server) {		
		this.server = server;
		this.time = 40; //seconds
		this.substract = 5; //subtracted from the requested wait time so the local timeout fires first
		this.currentRequest = null;
    }
    
    /**
     * Stops the running timer, if there is one; within this class it is called only before a new
     * request starts.
     */
    public void reset() {
    	if (timeout != null) {
    		timeout.stop();
    	}
    }
	
	@Override
	public PowaServerCallback getCallback() {
		return server.getCallback();
	}
	
	@Override
	public void doServerConfigurationRequest(final byte[] data, final int time) {
		// Example: a time of 30 sets the timer to 25 seconds. doRequest also passes 30 - 5 = 25 to
		// the wrapped server, because it reads the parameter, not the field.
		transformTime(time);
		ServerRequest request = new ServerRequest() {
			@Override
			public void doTimeOut() {
				PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.CONNECTION_TIMEOUT, "");
				
			}
			
			@Override
			public void doRequest() {
				server.doServerConfigurationRequest(data, time - substract);
			}
		};
		
		doServerRequest(request);
	}

	@Override
	public void doServerTransactionRequest(final byte[] data, final int time, final PowaPINEnums.Operation op, final PowaPINEnums.PayloadType pt) {
		transformTime(time);
		ServerRequest request = new ServerRequest() {
			@Override
			public void doTimeOut() {
				PowaServerCallbackIntMgr.getInstance().onServerError(PowaPINEnums.BaseServerResult.CONNECTION_TIMEOUT, "");
				
			}
			
			@Override
			public void doRequest() {
				server.doServerTransactionRequest(data, time - substract, op, pt);
			}
		};
		
		doServerRequest(request);
	}
	
	@Override
	public void doServerUserLogin(final String username, final String password, final String device_id) {
		ServerRequest request = new ServerRequest() {
			@Override
			public void doTimeOut() {
				PowaServerCallbackIntMgr.getInstance().onServerUserLoginResult(PowaPINEnums.LoginServerResult.CONNECTION_TIMEOUT);				
			}
			
			@Override
			public void doRequest() {
				server.doServerUserLogin(username, password, device_id);
			}
		};
		
		doServerRequest(request);
	} 

	@Override
	public void doServerSendReceipt(final String transactionId, final String method, final String destination) {
		ServerRequest request = new ServerRequest() {
			@Override
			public void doTimeOut() {
				PowaServerCallbackIntMgr.getInstance().onServerSendReceiptResult(PowaPINEnums.ServerResult.CONNECTION_TIMEOUT);				
			}
			
			@Override
			public void doRequest() {
				server.doServerSendReceipt(transactionId, method, destination);
			}
		};
		
		doServerRequest(request);
	}

	@Override
	public void doServerSetSignature(final String transactionId, final String signature) {
		ServerRequest request = new ServerRequest() {
			@Override
			public void doTimeOut() {
				PowaServerCallbackIntMgr.getInstance().onServerSetSignatureResult(PowaPINEnums.ServerResult.CONNECTION_TIMEOUT);				
			}
			
			@Override
			public void doRequest() {
				server.doServerSetSignature(transactionId, signature);
			}
		};
		
		doServerRequest(request);
	}

	@Override
	public void doServerGetTransactionList(final String from, final String to, final byte[] device_id) {
		ServerRequest request = new ServerRequest() {
			@Override
			public void doTimeOut() {
				// No transaction list exists on timeout, so null is passed along with the result.
				PowaServerCallbackIntMgr.getInstance().onServerGetTransactionListResult(PowaPINEnums.ServerResult.CONNECTION_TIMEOUT, null);				
			}
			
			@Override
			public void doRequest() {
				server.doServerGetTransactionList(from, to, device_id);
			}
		};
		
		doServerRequest(request);
	}		
	
	@Override
	public void doServerSetAdditionalData(final String transactionID, final String productImage, final String latitude, final String longitude, final String productDescription, final long transactionUTC, final Map<String, Object> customData) {
		ServerRequest request = new ServerRequest() {
			@Override
			public void doTimeOut() {
				PowaServerCallbackIntMgr.getInstance().onServerSetAdditionalDataResult(PowaPINEnums.ServerResult.CONNECTION_TIMEOUT);				
			}
			
			@Override
			public void doRequest() {
				server.doServerSetAdditionalData(transactionID, productImage, latitude, longitude, productDescription, transactionUTC, customData);
			}
		};
		
		doServerRequest(request);
	}	

	/**
	 * Only one request is tracked at a time. A new request replaces currentRequest and stops any
	 * running timer from the previous request.
	 */
	private void doServerRequest(ServerRequest serverRequest) {
		reset();
		this.currentRequest = serverRequest;
		
		// A time of 5 or less leaves 0 or a negative value, so no timer starts and no timeout
		// callback can be sent; the request still runs.
		if (time > 0) {
			timeout = new TimeoutThread(time * 1000, "ServerRequest", new TimeoutThread.Action() {
	            @Override
	            public void onTimeout() {
	            	try {
	            		// Exceptions from the timeout reaction are logged by their message and not
	            		// rethrown into the timer thread.
	            		currentRequest.doTimeOut();
	            	}
	            	catch (Exception ex) {
	            		PowaLog.getInstance().log(TAG, ex.getMessage());
	            	}
				}
	            
	            @Override
	            public void onKilled() {}});
	        timeout.start();
		}
		
		// Forwarding happens after the timer starts, so the wait counts from just before the
		// request is sent.
		currentRequest.doRequest();
	}
	
	private void transformTime(int time) {
		this.time = time - substract;
	}
	
	private abstract class ServerRequest {
		public abstract void doTimeOut();
		public abstract void doRequest();
	}


}
