package net.drarimex.sdk.tpe.wrappers;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <b>Wrapper to send data to the server for rest services.</b>
 */
public class ShopServiceWrapper {

	/** LOG TAG. */
	private static final String TAG = "net.drarimex.sdk.tpe.wrappers";
	
	/** LOG PREFIX. */
	private static final String LOG_PREFIX = "SHOPSERVICE_WRAPPER:";

	/** For event notification. */
	public final static int SESSION_ID = 100;

	/** URL to contact the server. */
	public static final String SERVER_URL = "server_url";
	/** init action. */
	public static final String INIT_ACTION = "init";
	/** Process action. */
	public static final String PROCESS_ACTION = "process";
	/** Refund action. */
	public static final String REFUND_ACTION = "annulation";
	/** Reset action. */
	public static final String RESET_ACTION = "reset";
	/** Get transaction action. */
	public static final String GET_ACTION = "getTransaction";
	/** SEE TRANSACTION LIST Action. */
	public static final String SEE_ACTION = "getTransactionList";
	/** Transaction tag. */
	public static final String TRANSACTION = "transaction";
	/** Transaction Id. */
	public static final String TRANSACTION_ID = "transactionId";
	/** Transaction id. */
	public static final String REF = "id";
	/** Transaction creation date. */
	public static final String DATE = "creationDate";
	/** Transaction creation time. */
	public static final String TIME = "creationTime";
	/** Transaction main status. */
	public static final String STATUS = "mainStatus";
	/** Transaction detailled status. */
	public static final String DETAIL = "detailStatus";
	/** Transaction amount. */
	public static final String AMOUNT = "amount";
	/** Transaction reference. */
	public static final String MERCHANT_REF = "merchantRef";
	/** Terminal ID. */
	public static final String TERMINAL_ID = "terminalId";
	/** Transaction currency. */
	public static final String CURRENCY = "currency";
	/** phone number. */
	public static final String PHONE = "phone";
	/** Email address. */
	public static final String EMAIL = "email";
	/** Merchant password. */
	public static final String PASSWORD = "password";
	/** Max result for transaction list. */
	public static final String MAX_ITEM = "max";
	/** Default error code returned by the wrapper. */
	public static final String SERVER_ERR_CODE = "999";
	
	/** URL to contact the server. */
	private String serverURL;

	/** For event notification. */
	private Handler eventHandler;
	
	/** Session ID from last time. */
	private String lastSessionId;
	
	/** HTTP status of the last request, 0 if no status was received. */
	private int lastResponseCode;

	/** SSL socket factory. */
	private SSLSocketFactory sslSocketFactory;	
	
	/**
	 * Constructor.
	 * @param mHandler Handler for notification
	 * @param serverURLParam server URL
	 */
	public ShopServiceWrapper(final Handler mHandler, final String serverURLParam) {
		this.serverURL = serverURLParam;
		this.eventHandler = mHandler;
	}

	/**
	 * Initialize the TPE.
	 * @param terminalId terminal ID
	 * @return Status code: 0 if OK, anything else otherwise
	 */
	public int init(final String terminalId) {
		Log.v(TAG, LOG_PREFIX + "init()");
		// The session is dropped before sending so the init request goes out without a Cookie
		// header.
		this.lastSessionId = null;
		int responseCode = 0;
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put(TERMINAL_ID, terminalId);
			String response = send(this.serverURL + ShopServiceWrapper.INIT_ACTION, jsonBody.toString());
			// A 404 is reported as 404; any other non-200 status is reported as that status, and a
			// request that got no status back, such as the "999" that send() returns on failure, as 999.
			if (response.equals("404")) {
				responseCode = 404;
			} else if (this.lastResponseCode != HttpURLConnection.HTTP_OK) {
				responseCode = this.lastResponseCode != 0 ? this.lastResponseCode : Integer.parseInt(SERVER_ERR_CODE);
			}
		} catch (Exception e) {
			Log.w(TAG, LOG_PREFIX + "init():Error when sending data : " + e);
			// 405 is reached only when building the JSON body fails, since send() reports its own
			// failures in the returned string instead of throwing.
			responseCode = 405;
		}
		return responseCode;
	}

	/**
	 * Process Transaction (Capture or Refund).
	 * @param terminalId terminal ID
	 * @param amount amount
	 * @param currency currency
	 * @param phone phone number
	 * @param email email address
	 * @param merchantRef merchant Ref
	 * @param refund flag with false-&gt; process, true -&gt; refund
	 * @return the server response
	 */
	public String process(String terminalId, String amount, String currency, String phone, String email, String merchantRef, boolean refund) {
		String service = PROCESS_ACTION;
		if (refund) {
			service = REFUND_ACTION;
		}
		return processTransaction(terminalId, amount, currency, phone, email, merchantRef, service);
	}

	/**
	 * Process Transaction (Capture or Refund).
	 * @param terminalId terminal ID
	 * @param amount amount
	 * @param currency currency
	 * @param phone phone number
	 * @param email email address
	 * @param merchantRef merchant Ref
	 * @param service service name
	 * @return the server response, "99" if the request could not be built
	 */
	public String processTransaction(String terminalId, String amount, String currency, String phone, String email, String merchantRef, String service) {
		JSONObject jsonBody = new JSONObject();
		// "99" survives only if building the body throws before send(); once send() runs, its
		// text, such as "999" or an HTTP status code, is returned instead.
		String result = "99";
		Log.v(TAG, LOG_PREFIX + "processTransaction(): Phone : " + terminalId + ", amount : " + amount + ", currency : " + currency + ", phone : " + phone + ", email : " + email + ", merchantRef : " + merchantRef);
		try {
			jsonBody.put(TERMINAL_ID, terminalId);
			jsonBody.put(AMOUNT, amount);
			// Optional fields are left out of the body when null, rather than sent as JSON null;
			// terminalId and amount are always put.
			if (currency != null) {
				jsonBody.put(CURRENCY, currency);
			}
			if (phone != null) {
				jsonBody.put(PHONE, phone);
			}
			if (email != null) {
				jsonBody.put(EMAIL, email);
			}
			if (merchantRef != null) {
				jsonBody.put(MERCHANT_REF, merchantRef);
			}
			result = send(this.serverURL + service, jsonBody.toString());
			Log.v(TAG, LOG_PREFIX + "processTransaction():Sending payment request : " + result);
		} catch (Exception e) {
			Log.w(TAG, LOG_PREFIX + "processTransaction():Error when sending data : " + e);
		}
		Log.v(TAG, LOG_PREFIX +  "processTransaction(): Result : " + result);
		return result;
	}


	/**
	 * Gets the data of a transaction.
	 * @param transactionId Transaction Id
	 * @return the Map that contains the transaction information:<br />
	 * <ul><li>REF</li><li>DATE</li><li>AMOUNT</li><li>STATUS</li><li>DETAIL</li></ul>
	 */
	public HashMap<String,String> getTransactionData(String transactionId) {
		JSONObject jsonBody = new JSONObject();
		HashMap<String,String> response = new HashMap<String,String>();
		try {
			jsonBody.put(TRANSACTION_ID, transactionId);
			String serverResponse = send(this.serverURL + GET_ACTION, jsonBody.toString());
			Log.v(TAG, LOG_PREFIX + "Receiving response : " + serverResponse);
			// An error reply from send(), such as "404" or "999", is not a JSON object, so parsing
			// throws here and an empty map is returned.
			JSONObject messageJSON = new JSONObject(serverResponse);
			Log.v(TAG, LOG_PREFIX + "getTransactionData():Request JSON       : " + messageJSON);
			JSONObject transactionJSON = messageJSON.getJSONObject(TRANSACTION);
			Log.v(TAG, LOG_PREFIX + "getTransactionData():Transaction JSON       : " + transactionJSON);
			String amount = transactionJSON.getString(AMOUNT);
			Log.v(TAG, LOG_PREFIX + "getTransactionData():AMOUNT :" + amount);
			String ref = transactionJSON.getString(REF);
			Log.v(TAG, LOG_PREFIX + "getTransactionData():REF    :" + ref);
			String date = transactionJSON.getString(DATE);
			Log.v(TAG, LOG_PREFIX + "getTransactionData():DATE   :" + date);
			String status = transactionJSON.getString(STATUS);
			Log.v(TAG, LOG_PREFIX + "getTransactionData():STATUS :" + status);
			String detail = transactionJSON.getString(DETAIL);
			Log.v(TAG, LOG_PREFIX + "getTransactionData():DETAIL :" + detail);
			// The map is filled only after all five fields are read, so the caller gets either all
			// of REF, DATE, AMOUNT, STATUS and DETAIL or an empty map.
			response.put(REF, ref);
			response.put(DATE, date);
			response.put(AMOUNT, amount);
			response.put(STATUS, status);
			response.put(DETAIL, detail);
		} catch (Exception e) {
			Log.w(TAG, LOG_PREFIX + "getTransactionData():Error when getting transaction data : " + e);
		}
		return response;
	}
	
	/**
	 * Gets the transaction list.
	 * @param terminalId terminal ID
	 * @param password merchant password
	 * @param maxItem max number of item
	 * @return the List of the Maps. Maps have the following key/value:<br />
	 * ID, DATE, AMOUNT, STATUS, MERCHANT_REF.
	 */
	public List<HashMap<String,String>> getTransactionList(String terminalId, String password, String maxItem) {
		Log.v(TAG, LOG_PREFIX + "getTransactionList():Getting transaction list for " + terminalId + "(" + maxItem + ")");
		List<HashMap<String, String>> response = new ArrayList<HashMap<String, String>>();
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put(TERMINAL_ID, terminalId);
			jsonBody.put(PASSWORD, password);
			jsonBody.put(MAX_ITEM, maxItem);			
			String serverResponse = send(this.serverURL + SEE_ACTION, jsonBody.toString());
			Log.v(TAG, LOG_PREFIX + "getTransactionList():Receiving response : " + serverResponse);
			JSONObject messageJSON = new JSONObject(serverResponse);
			// If the reply has no TRANSACTION array or is not JSON, the loop never runs and an
			// empty list is returned.
			JSONArray jsonTransactions = messageJSON.getJSONArray(TRANSACTION);
			for (int i = 0; i < jsonTransactions.length(); i++) {
				// Each entry is parsed on its own, so one malformed transaction is skipped and
				// logged without discarding the rest of the list.
				try {
					HashMap<String, String> transaction = new HashMap<String, String>();
					JSONObject transactionJSON = jsonTransactions.getJSONObject(i);
					String ref = transactionJSON.getString(REF);
					Log.v(TAG, LOG_PREFIX + "getTransactionList()::REF    :" + ref);
					String amount = transactionJSON.getString(AMOUNT);
					Log.v(TAG, LOG_PREFIX + "getTransactionList()::AMOUNT :" + amount);
					String date = transactionJSON.getString(DATE);
					Log.v(TAG, LOG_PREFIX + "getTransactionList()::DATE   :" + date);
					String status = transactionJSON.getString(STATUS);
					Log.v(TAG, LOG_PREFIX + "getTransactionList()::STATUS :" + status);
					String merchantReffFromServer = "";
					// MERCHANT_REF is optional per entry; if it is missing the entry is still
					// kept, with an empty string in its place.
					try {
						merchantReffFromServer = transactionJSON.getString(MERCHANT_REF);
					} catch (Exception e) {
						merchantReffFromServer = "";
					}
					if (merchantReffFromServer == null) {
						merchantReffFromServer = "";
					}
					transaction.put(REF , ref);
					transaction.put(DATE, date);
					transaction.put(AMOUNT, amount);
					transaction.put(STATUS, status);
					transaction.put(MERCHANT_REF, merchantReffFromServer);
					Log.v(TAG, LOG_PREFIX + "getTransactionList():Response = " + transaction.toString());
					response.add(transaction);
				} catch (Exception e) {
					Log.w(TAG, LOG_PREFIX + "getTransactionList(): Invalid transaction [" + e + "]");
				}
			}			
		} catch (Exception e) {
			Log.w(TAG, LOG_PREFIX + "getTransactionList():Error when getting transaction list data : " + e);
		}
		return response;
	}	

	/**
	 * Sends data to the server with a POST request.
	 * It reads an entity incrementaly from the input stream,
	 * storing the result in a String.
	 * The first string is assumed to be the URL, the next ones are to be sent
	 * from the output stream.
	 * @param data String... url and data to send
	 * @return response String
	 * 
	 */
	protected String send(String... data) {
		Log.v(TAG, LOG_PREFIX + "send():sending data to server");
		StringBuffer buffer = new StringBuffer();
		this.lastResponseCode = 0;

		try {
			// Only data[0] is the URL; every later element is written to the request body in
			// order, so send(url) alone posts an empty body.
			String url = data[0];
			Log.v(TAG, LOG_PREFIX + "send():URL :" + url);

			HttpURLConnection conn = null;
			// Prepare connection
			if (url.startsWith("https")) {
				conn = prepareConnection(url);
			} else {
				conn = (HttpURLConnection) new URL(url).openConnection();
			}


			// Prepare connection settings
			conn.setConnectTimeout(3000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			if (lastSessionId != null) {
				conn.setRequestProperty("Cookie", lastSessionId);
			}
			// Send data (if any)
			if (data.length > 1) {
				for (int i = 1; i< data.length; i++) {
					// getOutputStream() is fetched on each pass, and each element is written in
					// turn through the platform default charset from getBytes().
					OutputStream os = conn.getOutputStream();
					os.write(data[i].getBytes());
					os.flush();
				}
			}

			// get response
			int responseCode = conn.getResponseCode();
			this.lastResponseCode = responseCode;
			Log.v(TAG, LOG_PREFIX + "send():Server response code : " + responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						(conn.getInputStream())));
				String output;
				while ((output = br.readLine()) != null) {
					buffer.append(output);
				}
			} else {
				Log.e(TAG, LOG_PREFIX + "send():Failed : HTTP error code : "
						+ responseCode);
				// A non-200 status is returned as its decimal text, e.g. a 404 becomes "404",
				// which is what init() compares against; callers cannot tell this from a body that
				// happens to read the same.
				buffer.append(responseCode);
			}
			// store SessionId
			if (conn.getHeaderField("Set-Cookie") != null) {
				this.lastSessionId = conn.getHeaderField("Set-Cookie");
				// eventHandler must not be null when the server sets a cookie, otherwise the
				// exception here turns the response into "999" even though the server replied.
				this.eventHandler.obtainMessage(SESSION_ID, this.lastSessionId)
				.sendToTarget();
			}
			conn.disconnect();
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "send():Cannot send data to server [" + data[0] + "][" + e.toString() + "]");
            // Any exception while connecting, writing or reading appends "999", so the result may
            // be partial body text followed by "999" if the failure came mid-read.
            buffer.append(SERVER_ERR_CODE);
        }
		return buffer.toString();
	}

	/**
	 * Init SSL Factory with the platform's default trust managers.
	 * @throws Exception if the SSL context cannot be created
	 */
	
	protected void initSSLFactory() throws Exception {
		// The factory is built once and reused by later HTTPS connections on this instance.
		if(sslSocketFactory == null) {
	        SSLContext sslContext = SSLContext.getInstance("SSL");
	        // Null key and trust managers make the context fall back to the platform defaults.
	        sslContext.init(null, null, new SecureRandom());
	        sslSocketFactory = sslContext.getSocketFactory();
		}
	}
	
	/**
	 * Opens an HTTPS connection using the SSL socket factory.
	 * @param urlString the URL to connect
	 * @return HttpsURLConnection
	 * @throws Exception if the connection cannot be opened
	 */
	protected HttpsURLConnection prepareConnection(String urlString) throws Exception {
		initSSLFactory();
		URL url = new URL(urlString);
		URLConnection urlConn = url.openConnection();

        // The cast assumes an https URL; prepareConnection is only called from send() when the URL
        // starts with "https".
        HttpsURLConnection conn = (HttpsURLConnection)urlConn;
        conn.setSSLSocketFactory(sslSocketFactory);
		
		return conn;
	    
	}

	
}
