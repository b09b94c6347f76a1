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
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import net.drarimex.sdk.tpe.PaymentManager;

import org.json.JSONObject;

/**
 * Wrapper to communicate with the TPE DOWNLOAD Service server REST API via JSON.
 */
public class DownloadServiceWrapper {

	/**
	 * For logging
	 */
	private static final String TAG = "net.drarimex.sdk.tpe.wrappers";

	/**
	 * Log prefix
	 */
	private static final String LOG_PREFIX = "DOWNLOADSERVICE_WRAPPER:";

	/**
	 * Message id for sessionId
	 */
	public static final int SESSION_ID = 100;

	/**
	 * Key of the update server url
	 */
	public static final String SERVER_URL = "updateServer_url";

	/**
	 * Server service name for INIT service
	 */
	public static final String INIT_ACTION = "init";

	/**
	 * Server service name for getTerminalInfo service
	 */
	public static final String TERMINAL_INFO_ACTION  = "getTerminalInfo";

	/**
	 * Server service name for getDownloadInfo service
	 */
	public static final String DOWNLOAD_INFO_ACTION  = "downloadFile";

	/**
	 * Server service name for getDownloadStatus service
	 */
	public static final String DOWNLOAD_STATUS_ACTION = "downloadStatus";

	/**
	 * Terminal identifier field
	 */
	public static final String TERMINAL_ID = "terminalId";

	/**
	 * JSON Object for terminal info
	 */
	public static final String TERMINAL = "terminal2";

	/**
	 * Nb updates field
	 */
	public static final String NB_UPDATES = "nbUpdates";

	/**
	 * JSON Object for download info
	 */
	public static final String DOWNLOAD = "download";

	/**
	 * File size field
	 */
	public static final String FILE_SIZE = "fileSize";

	/**
	 * Nb blocks field
	 */
	public static final String NB_BLOCKS = "nbBlocks";

	/**
	 * File id field
	 */
	public static final String UID = "uid";

	/**
	 * Download id field
	 */
	public static final String DOWNLOAD_ID = "downloadId";

	/**
	 * JSON Object for status
	 */
	public static final String STATUS_COMMUNICATION = "statusCommunication";

	/**
	 * Status id field
	 */
	public static final String STATUS = "mainStatus";

	/**
	 * Message Download id field
	 */
	public static final String MESSAGE_DL = "messageDownload";

	/**
	 * Password field
	 */
	public static final String PASSWORD  = "password";

	/**
	 * Max item field
	 */
	public static final String MAX_ITEM  = "max";

	/**
	 * Wrong connection attempt
	 */
	public static final int WRONG_CONN_ATTEMPT = 3;

	/**
	 * Bluetooth connection error code
	 */
	public static final String BLUETOOTH_ERR_CODE = "998";

	/**
	 * Connection error code
	 */
	public static final String SERVER_ERR_CODE = "999";

	/**
	 * Technical incident error code
	 */
	public static final String TECHNICAL_INCIDENT = "35";

	/**
	 * Error when getting downloadStatus code
	 */
	public static final String getDownloadStatusError = "3";

	/**
	 * Application Http Server URL
	 */
	private String serverURL;

	/**
	 * Http SSL socket factory for secured connections
	 */
	private SSLSocketFactory sslSocketFactory;

	/**
	 * The resources bundle to use to convert response code into a readable message
	 */
	private static ResourceBundle dlStatusBundle;

	/**
	 * Event handler
	 */
	private Handler eventHandler;

	/**
	 * Constructor.
	 *
	 * @param handler     The handler used to send event to the current activity
	 * @param updateServerUrl The application server's URL for the 'Download Service' requests
	 */
	public DownloadServiceWrapper(Handler handler, String updateServerUrl) {
		this.serverURL = updateServerUrl;
		this.eventHandler = handler;

	}

	/**
	 * Sends an 'init' request for the terminal.
	 *
	 * @param terminalId  The current terminal identifier
	 *
	 * @return 0 on success, 404 if the server answered 404, 405 if the request failed.
	 */
	public int init(String terminalId) {
		Log.v(TAG, LOG_PREFIX + "init()");

		int status=0;
		JSONObject requestJSON = new JSONObject();

		try {
			requestJSON.put(TERMINAL_ID, terminalId);
			// The action name is appended directly, so the server URL must already end with the
			// path separator.
			String response = send(this.serverURL + INIT_ACTION, requestJSON.toString());

			// A 405 from the server itself still yields status 0, as does any other non-200 code
			// except 404.
			if (response.equals("404"))
				status=404;
			else if (response.equals(SERVER_ERR_CODE))
				status=405;
		} catch (Exception e) {
			Log.w(TAG, LOG_PREFIX + "init():Error when sending data : " + e);
			// Any exception, including a null response, is reported as 405.
			status=405;
		}

		return status;
	}

	/**
	 * Sends a getTerminalInfo request to the server
	 *
	 * @param terminalId The terminal Identifier
	 *
	 * @return 	the number of updates to download, or null if no valid response was obtained
	 */
	public Integer getTerminalInfo(String terminalId) {

		//initialize shop server action to perform
		String serviceAction = TERMINAL_INFO_ACTION;
		JSONObject requestJSON = new JSONObject();
		String stringResponse = "";
		Integer nbUpdates = null;
		int nbTry = 0;

		Log.v(TAG, LOG_PREFIX + "getTerminalInfo() for the terminal : " + terminalId);


		// At most three attempts; the request is sent again only when the reply is one of the
		// listed error codes.
		while(nbTry < WRONG_CONN_ATTEMPT) {
			try {
				// put replaces the same key each pass, so the body stays identical across retries.
				requestJSON.put(TERMINAL_ID, terminalId);
				stringResponse = send(serverURL + serviceAction, requestJSON.toString());
				Log.v(TAG, LOG_PREFIX + "Receiving response : " + stringResponse);

			} catch (Exception e) {
				Log.w(TAG, LOG_PREFIX + "():Error when sending request : " + e);
			}

			// send returns the HTTP code as text for non-200 replies and "999" on exceptions; any
			// other code (e.g. "500") falls through and is parsed as JSON, yielding null.
			if (stringResponse.equals("404") || stringResponse.equals("405") || stringResponse.equals("204") || stringResponse.equals("503") || stringResponse.equals(SERVER_ERR_CODE)) {
				nbTry++;
				// Wait few seconds before resending the request
				try {
					// Up to about 6 s of sleeping in total when all three attempts fail.
					Thread.sleep(2000);
				} catch (Exception e) { }
			} else {
				// Get the number of updates from the response
				nbUpdates = processDataFromGetTerminalInfo(stringResponse);
				// A reply that parses to null still ends the loop; there is no retry for a
				// malformed body.
				break;

			}

		}

		Log.v(TAG, LOG_PREFIX + "getTerminalInfo(): Result : " + nbUpdates);

		// Null when all attempts failed or the reply did not parse.
		return nbUpdates;
	}

	/**
	 * Process the get download Info response received. Getting info to download the file
	 *
	 * @param terminalId  The terminal Id
	 *
	 * @return downloaded Information
	 */
	public HashMap<String, String> getDownloadInfo(String terminalId) {
		//initialize shop server action to perform
		JSONObject requestJSON = new JSONObject();
		String serviceAction = DOWNLOAD_INFO_ACTION;
		String stringResponse = "";
		HashMap<String, String> response = null;

		int nbTry=0;

		Log.v(TAG, LOG_PREFIX + "getDownloadInfo() for the terminal : " + terminalId);

		// Same retry rule as getTerminalInfo: three attempts, 2 s apart, only on the listed codes.
		while(nbTry < WRONG_CONN_ATTEMPT) {
			try {
				requestJSON.put(TERMINAL_ID, terminalId);
				stringResponse = send(serverURL + serviceAction, requestJSON.toString());
				Log.v(TAG, LOG_PREFIX + "Receiving response : " + stringResponse);

			} catch (Exception e) {
				Log.w(TAG, LOG_PREFIX + "getDownloadInfo():Error when sending request : " + e);
			}

			if (stringResponse.equals("404") || stringResponse.equals("405") || stringResponse.equals("204") || stringResponse.equals("503") || stringResponse.equals(SERVER_ERR_CODE)) {
				nbTry++;
				// Wait few seconds before resending the request
				try {
					Thread.sleep(2000);
				} catch (Exception e) { }
			} else {
				// Get the download info from the response
				response = processDataFromGetDownloadInfo(stringResponse);
				break;
			}
		}


		// Null after three failed attempts; an empty map when the reply did not parse.
		return response;
	}



	/**
	 * Send a message to server and wait its response.
	 *
	 * This method should be called in an async task to prevent
	 * NetworkOnMainThreadException
	 *
	 * @param params The data to send
	 *
	 * @return The server response
	 */
	protected String send(String... params) {
		Log.v(TAG, LOG_PREFIX + "send():sending data to server : " + this);

		String url;
		String input;
		StringBuffer response = new StringBuffer();

		try {
			url = params[0];
			Log.v(TAG, LOG_PREFIX + "send():URL :" + url);

			HttpURLConnection conn = null;

			// Only URLs starting with "https" get the SSL socket factory; everything else is cast
			// to a plain HttpURLConnection.
			if (url.startsWith("https")) {
				conn = prepareConnection(url);
			}
			else {
				URL requestUrl = new URL(url);
				conn = (HttpURLConnection) requestUrl.openConnection();
			}

			//parametrage de la connexion
			conn.setConnectTimeout(3000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");

			//set the cookie header
			String fluenceSessionId = PaymentManager.getSessionId();
			if (fluenceSessionId !=null) {
				Log.d(TAG, LOG_PREFIX + "send() : put SessionId in the header 'Cookie' of the request");

				conn.setRequestProperty("Cookie", fluenceSessionId);
			}


			// Every parameter after the URL is written to the body one after another with no
			// separator.
			if (params.length > 1) {
				for (int i = 1; i < params.length; i++) {
					OutputStream os = conn.getOutputStream();

					os.write(params[i].getBytes());
					os.flush();
				}
			}

			int responseCode = conn.getResponseCode();
			Log.v(TAG, LOG_PREFIX + "send():Server response code : " + responseCode);

			// Only 200 returns the body; any other code is returned as its decimal text, so
			// callers must tell codes from bodies by value.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

				while ((input = br.readLine()) != null) response.append(input);

			} else {
				Log.e(TAG, LOG_PREFIX + "send():Failed : HTTP error code : " + responseCode);
				response.append(responseCode);
			}

			//check if there is a cookie
			if (conn.getHeaderField("Set-Cookie") != null) {

				//get the new sessionId from the header
				String newSessionId = conn.getHeaderField("Set-Cookie");
				Log.d(TAG, LOG_PREFIX + "send() : get SessionId in the header 'Set-Cookie' of the response");

				//send the new sessionId to the event handler
				this.eventHandler.obtainMessage(SESSION_ID, newSessionId).sendToTarget();
			}

			conn.disconnect();
		} catch (Exception e) {
			// Any failure, including a bad URL or timeout, makes the result "999"
			// (SERVER_ERR_CODE).
			Log.e(TAG, LOG_PREFIX + "send():Cannot send data to server [" + params[0] + "][" + e.toString() + "]");
			// If part of a body was already read before the failure, "999" is appended to it
			// rather than replacing it.
			response.append(SERVER_ERR_CODE);
		}

		return response.toString();
	}

	/**
	 * Returns a map with mainStatus (1 in progress, 2 success, 3 error, otherwise the raw code)
	 * and messageDownload; empty on an unexpected exception.
	 */
	public HashMap<String, String> getDownloadStatus(String downloadId) { // as input the download identifier
		JSONObject requestJSON = new JSONObject();

		//initialize download status
		int status;
		String messDL = "";

		HashMap<String, String> response = new HashMap<String, String>();

		try {
			requestJSON.put(DOWNLOAD_ID, downloadId);
			String stringResponse = send(serverURL + DOWNLOAD_STATUS_ACTION, requestJSON.toString());
			Log.v(TAG, LOG_PREFIX + "Receiving response : " + stringResponse);

			if (stringResponse.equals("404") || stringResponse.equals("405") || stringResponse.equals("204") || stringResponse.equals("503") || stringResponse.equals(SERVER_ERR_CODE)) {
				Log.w(TAG, LOG_PREFIX +  "getDownloadStatus(): server error");

				status = 3; //transfert error
				Log.v(TAG, LOG_PREFIX + "getDownloadStatus():STATUS :" + status);
				// Builds the message from two codes, "35,999", giving two lines.
				messDL = formatMessDL(TECHNICAL_INCIDENT + "," + SERVER_ERR_CODE);
				Log.w(TAG, LOG_PREFIX +  "getDownloadStatus():MESSAGE_DL :" + messDL);
				//store the result
				response.put(STATUS, String.valueOf(status));
				response.put(MESSAGE_DL, messDL);

			} else {

				JSONObject responseJSON = new JSONObject(stringResponse);
				Log.v(TAG, LOG_PREFIX + "getDownloadStatus():Request JSON       : " + responseJSON);

				JSONObject downloadStatusJSON = null;
				try {
					downloadStatusJSON = responseJSON.getJSONObject(STATUS_COMMUNICATION);
					Log.v(TAG, LOG_PREFIX + "getDownloadStatus():Download Status JSON       : " +  downloadStatusJSON);
				} catch (Exception e) {
					Log.w(TAG, LOG_PREFIX + "getDownloadStatus():Error when getting the 'statusCommunication' JSON object : " + e);

					status = 3; //Error
					Log.v(TAG, LOG_PREFIX + "getDownloadStatus():STATUS :" + status);
					messDL = formatMessDL(TECHNICAL_INCIDENT + "," + SERVER_ERR_CODE);
					Log.w(TAG, LOG_PREFIX +  "getDownloadStatus():MESSAGE_DL :" + messDL);
					//store the result
					response.put(STATUS, String.valueOf(status));
					response.put(MESSAGE_DL, messDL);
				}

				// Null only when statusCommunication was missing; that case was already stored in
				// the catch above.
				if (downloadStatusJSON != null) {

					//on récupère le statut
					String statusReceived = downloadStatusJSON.getString(STATUS);
					Log.v(TAG, LOG_PREFIX + "getDownloadStatus():STATUS :" + statusReceived );

					// A non-numeric status throws and leaves the map empty through the outer
					// catch.
					int currentStatus = Integer.valueOf(statusReceived);

					//Convert the received status: 1 = in progress, 2 = success, 3 = transfer error, otherwise kept as received
					if(currentStatus >= 4000 && currentStatus <= 4002){
						// In progress
						status = 1;

					} else if (currentStatus == 4003) {
						// Success
						status = 2;

					} else if (currentStatus >= 4004  && currentStatus <= 4008 || currentStatus == 65535 || currentStatus == 65534){
						// Transfer error
						status = 3;

					} else  {
						Log.w(TAG, LOG_PREFIX + "getDownloadStatus():STATUS unknown:" + statusReceived );
						status = currentStatus;
					}

					// The message uses the raw received code, not the converted status.
					messDL = formatMessDL(statusReceived);
					//store the result
					response.put(STATUS, String.valueOf(status));
					response.put(MESSAGE_DL, messDL);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, LOG_PREFIX + "getDownloadStatus():Error when getting download status : " + e);
		}

		return response;
	}



	/**
	 * Initialize the secured connection socket factory.
	 *
	 * @throws Exception In case of creation issues (certificate, ...)
	 */
	protected void initSSLFactory() throws Exception {
		// The factory is built once per wrapper and reused for later HTTPS connections.
		if (this.sslSocketFactory == null) {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			// Default trust managers: server certificates are checked against the system trust store
			sslContext.init(null, null, new SecureRandom());
			this.sslSocketFactory = sslContext.getSocketFactory();
		}
	}

	/**
	 * Prepare a secured connection
	 *
	 * @param url The request url
	 *
	 * @return The ready to use connection
	 *
	 * @throws Exception In case of initialization issues
	 */
	protected HttpsURLConnection prepareConnection (String url) throws Exception {
		//prepare SSL
		initSSLFactory();

		//creation de la connexion
		URLConnection urlConn;
		HttpsURLConnection conn;
		urlConn = new URL(url).openConnection();

		conn = (HttpsURLConnection) urlConn;

		conn.setSSLSocketFactory(this.sslSocketFactory);

		return conn;
	}



	/**
	 * Process the get terminal info response received.
	 *
	 * @param data The 'getTerminalInfo' server response.
	 *
	 * @return The number of updates to download
	 */
	protected Integer processDataFromGetTerminalInfo(String data) {
		Integer nbUpdates = null;

		try {
			JSONObject responseJSON = new JSONObject(data);
			Log.v(TAG, LOG_PREFIX + "getTerminalInfo():Request JSON       : " +  responseJSON);

			JSONObject terminalJSON = responseJSON.getJSONObject(TERMINAL);
			Log.v(TAG, LOG_PREFIX + "getTerminalInfo():Transaction JSON       : " +  terminalJSON);

			nbUpdates = Integer.valueOf(terminalJSON.getString(NB_UPDATES));
			Log.v(TAG, LOG_PREFIX + "getTerminalInfo():NBUPDATES :" + nbUpdates );

		} catch (Exception e) {
			Log.w(TAG, LOG_PREFIX + "processDataFromGetTerminalInfo():Error when process the data : " + e);
		}

		return nbUpdates;
	}

	/**
	 * Process the get download Info response received.
	 *
	 * @param data The 'downloadFile' server response.
	 *
	 * @return downloaded Information
	 */
	protected HashMap<String, String> processDataFromGetDownloadInfo(String data) {

		HashMap<String, String> response = new HashMap<String, String>();
		try {
			JSONObject responseJSON = new JSONObject(data);
			Log.v(TAG, LOG_PREFIX + "getTerminalInfo():Request JSON       : " +  responseJSON);

			JSONObject downloadInfoJSON = responseJSON.getJSONObject(DOWNLOAD);
			Log.v(TAG, LOG_PREFIX + "getDownloadInfo():Transaction JSON       : " +  downloadInfoJSON);

			String fileSize = downloadInfoJSON.getString(FILE_SIZE);
			Log.v(TAG, LOG_PREFIX +  "getDownloadInfo():fileSize :" + fileSize);

			// The server's nbBlocks is raised by one before storing, e.g. "9" becomes "10".
			String nbBlocks = String.valueOf(Integer.parseInt(downloadInfoJSON.getString(NB_BLOCKS)) + 1);
			Log.v(TAG, LOG_PREFIX + "getDownloadInfo():nbBlocks :" + nbBlocks);

			String uid = downloadInfoJSON.getString(UID);
			Log.v(TAG, LOG_PREFIX + "getDownloadInfo():uid :" + uid);

			//store the result
			response.put(FILE_SIZE, fileSize);
			response.put(NB_BLOCKS, nbBlocks);
			response.put(UID, uid);


		} catch (Exception e) {
			Log.w(TAG, LOG_PREFIX + "processDataFromGetDownloadInfo():Error when process the data : " + e);
		}

		// Partially filled if a later field is missing, since keys are put only after all three
		// are read.
		return response;
	}

	/**
	 * Utilisé pour formatter le message download à partir des codes de statut reçus
	 * @param data comma-separated status codes
	 * @return the readable messages of the first three codes, one per line
	 */
	public static String formatMessDL(String data) {
		String message="";
		// The bundle is loaded lazily into a static field shared by all instances; concurrent
		// first calls may each load it.
		if(dlStatusBundle==null) dlStatusBundle = ResourceBundle.getBundle("net.drarimex.sdk.tpe.wrappers.DownloadStatus");
		Log.d(TAG, LOG_PREFIX +  "formatMessDL(): data ["+data+"]");

		// Splits on commas, e.g. "35,999" gives two codes; an empty string gives one empty code.
		String[] separated = data.split("\\,");
		Log.d(TAG, LOG_PREFIX +  "formatMessDL(): separated length ["+separated.length+"]");
		int messMaxLength = separated.length;
		// At most three codes are converted; extra ones are ignored.
		if(separated.length>3) messMaxLength=3;

		for(int i=0; i<messMaxLength; i++){

			Log.d(TAG, LOG_PREFIX +  "formatMessDL(): separated["+i+"] : ["+separated[i]+"]");

			String stringConverted="";
			try {
				// Codes missing from the bundle give an empty line, so line positions still match
				// code positions.
				stringConverted = dlStatusBundle.getString(separated[i]);
				Log.d(TAG, LOG_PREFIX +  "formatMessDL(): stringConverted ["+stringConverted+"]");
			}catch(Exception e){
				Log.d(TAG, LOG_PREFIX +  "formatMessDL(): message ["+separated[i]+"] can't be converted to a text message");
			}

			if(i>0) message = message + "\n" + stringConverted;
			else message =  stringConverted;
			Log.d(TAG, LOG_PREFIX +  "formatMessDL(): message ["+message+"]");

		}

		return message;
	}

}
