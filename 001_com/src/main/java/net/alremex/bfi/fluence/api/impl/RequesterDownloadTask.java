package net.alremex.bfi.fluence.api.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import net.alremex.bfi.fluence.api.Credentials;
import net.alremex.bfi.fluence.api.Fluence;
import net.alremex.bfi.fluence.api.utils.Constants;
import net.alremex.bfi.fluence.api.utils.StringUtils;
import net.alremex.bfi.fluence.api.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class provides the request-response communications with EPOS client-server
 * Definition of the request.
 *
 */
public class RequesterDownloadTask extends AsyncTask <Void, Void, Void> {

	private static final String TAG = "net.alremex.bfi.fluence.api";
	private static final String LOG_PREFIX = "REQUESTER_DOWNLOAD_TASK:";
	private static final String REQUEST_TERMINAL_ERROR = "99";
	public static int EPOS_TIMEOUT = 7000;

	private static SSLSocketFactory posSSLSocketFactory;
	private BluetoothSocket btSocket = null;
	private boolean isRunning;

	private Credentials credentials;
	private EventManager eventManager;

	private int nbBlockDL;
	private String setResultDownloadUrl;
	private String getDownloadURL;
	private ArrayList<String> downloadBuffer; 

	public RequesterDownloadTask(EventManager em, Credentials credentials, BluetoothSocket btSock, int nbrBlockDL) {

		this.eventManager = em;
		this.credentials = credentials;
		this.btSocket = btSock;
		this.nbBlockDL = nbrBlockDL;
		if (downloadBuffer == null) {
			downloadBuffer = new ArrayList<String>();
		}

		ResourceBundle rb = ResourceBundle.getBundle("net.alremex.bfi.fluence.api.Config");
		setResultDownloadUrl = rb.getString(Constants.SERVER_SET_RESULT_DOWNLOAD_URL);
		getDownloadURL = rb.getString(Constants.SERVER_GET_DOWNLOAD_URL);
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Passing false fires a disconnecting event every time, including on repeated calls. Which
	 * event fires depends on whether the Bluetooth socket is still connected.
	 */
	public void setRunning(boolean isRunning) {
		if (!isRunning) {
			Log.d(TAG, LOG_PREFIX + "setRunning(): isRunning : " + isRunning);
			if (btSocket != null && btSocket.isConnected()) {
				this.eventManager.fireEvent(2, Fluence.DISCONNECTING, "EPOS_DISCONNECTING", -1);
			} else {
				this.eventManager.fireEvent(2, Fluence.DISCONNECTING, "EPOS_DISCONNECTING_BECAUSE_OF_TERMINAL", -1);
			}
		}
		this.isRunning = isRunning;
	}

	@Override
	protected Void doInBackground(Void... params) {

		Log.v(TAG, LOG_PREFIX + "doInBackground():Launching EPOS requester");
		// The task starts the download only if it is not already marked running. loopProcess()
		// then sets the flag itself.
		if (!isRunning) {
			eventManager.fireEvent(2, Fluence.CONNECTING, "EPOS_CONNECTING", -1);
			loopProcess();
		}

		return null;
	}

	private void loopProcess() {

		Log.v(TAG, LOG_PREFIX + "loopProcess()");

		int currentBlock = 0; 
		isRunning = true;

		eventManager.fireEvent(2, Fluence.CONNECTING, "EPOS_CONNECTING", -1);
		// A block whose process() returns false, or throws, is tried again with no limit until
		// isRunning turns false.
		while (isRunning && currentBlock < nbBlockDL) {

			try {
				Boolean processResult = process(currentBlock);

				if (processResult) {
					currentBlock++;
				} else if (! processResult) {
					if (! isRunning) {
						Log.w(TAG, LOG_PREFIX + "loopProcess(): Connexion error during the download process");
					}
				}
			} catch (Exception ex) {
				Log.w(TAG, LOG_PREFIX + "loopProcess():Cannot process. [" + ex + "]");
			}
		}
		this.setRunning(false);
	}

	private boolean process(int currentBlock) {

		Log.v(TAG, LOG_PREFIX + "process()");

		boolean sendEPOSConnectedEvent = true;
		boolean sendEPOSDisconnectingEvent = true;
		boolean processSuccessful = false;

		String downloadResponse;
		String serverData = formatGetCommand(credentials.getTerminalId(), currentBlock);
		downloadResponse = send(new String[] {getDownloadURL, serverData});

		if (downloadResponse == null) {
			Log.d(TAG, LOG_PREFIX + "process(): the data corresponding to the block " + currentBlock + " is empty");
			downloadResponse = "";
			return processSuccessful;
		} else if (downloadResponse.equals("404") || downloadResponse.equals("405") || downloadResponse.equals("204") || downloadResponse.equals("503")) {
			Log.w(TAG, LOG_PREFIX + "process(): ");
			if (sendEPOSDisconnectingEvent) {
				eventManager.fireEvent(2, Fluence.NOT_CONNECTED, "EPOS_CANNOT_CONNECT", -1);
				sendEPOSDisconnectingEvent = false;
				isRunning = false;
			}
			sendEPOSConnectedEvent = true;
			return processSuccessful;
		}

		String posMsg = null;

		int currentBlockForServerReq = currentBlock;
		setDataToDlBuffer(currentBlock,downloadResponse);
		// Only block 0 and the last block (nbBlockDL - 1) talk to the POS here. Every block in
		// between is only stored in downloadBuffer and counts as done, so it is sent to the POS
		// later, when the last block arrives.
		if ((currentBlock <= 0) || (currentBlock >= (nbBlockDL - 1))) {

			if (downloadResponse.length() > 0) {
				if (sendEPOSConnectedEvent) {
					eventManager.fireEvent(2, Fluence.CONNECTED, "EPOS_CONNECTED", -1);
					sendEPOSConnectedEvent = false;
				}
				sendEPOSDisconnectingEvent = true;

			} else {

				if (sendEPOSDisconnectingEvent) {
					eventManager.fireEvent(2, Fluence.NOT_CONNECTED, "EPOS_CANNOT_CONNECT", -1);
					sendEPOSDisconnectingEvent = false;
					isRunning = false;
				}
				sendEPOSConnectedEvent = true;
				return processSuccessful;
			}

			// SEND DATA TO POS

			try {
				if (btSocket.isConnected()) {

					Log.d(TAG, LOG_PREFIX + "process(): sendDataToPOS ");

					// When the last block arrives, sending restarts at block 1. Every stored block
					// from 1 up to the last is then sent to the POS in order. Block 0 keeps index
					// 0 and sends its own freshly downloaded response.
					if(currentBlock > 0 && currentBlock == (nbBlockDL-1))
						currentBlockForServerReq = 1;


					// while the mobile has a response from the server to send to EPOS
					while(isRunning) {
						// Index 0 is never read from the buffer: block 0 sends downloadResponse as
						// received. Any later index must already be stored, or get() throws and
						// the outer catch reports EPOS_CANNOT_CONNECT.
						if(currentBlockForServerReq > 0) {
							downloadResponse = getDataFromDlBuffer(currentBlockForServerReq);
						}
						Log.v(TAG, LOG_PREFIX + "process(): Send the block " + currentBlockForServerReq + " to the POS");
						if(sendDataToPOS(downloadResponse)) {

							posMsg = getDataFromPOS(currentBlockForServerReq); 

							if (posMsg != null && !posMsg.isEmpty()) {

								// Blocks strictly between 1 and nbBlockDL - 1 only get an ACK or
								// NACK from the POS, so nothing is forwarded. Replies to block 0,
								// block 1 and the last block are posted back to the server.
								if((currentBlockForServerReq > 1) && (currentBlockForServerReq < nbBlockDL - 1)) {
									Log.d(TAG, LOG_PREFIX + "process(): For the block " + currentBlockForServerReq + " the POS response isn't waiting by EPOS");
								} else {

									sendDataToEPOS(posMsg, currentBlockForServerReq);

									if(currentBlockForServerReq == (nbBlockDL - 1)) {
										Log.d(TAG, LOG_PREFIX + "process(): For the block " + currentBlockForServerReq + " the POS response is waiting by EPOS, so the mobile send it to EPOS");
									}
								}
								processSuccessful = true;
								// Block 0 and the last block each end one exchange. Blocks 1 to
								// nbBlockDL - 2 move on to the next stored block in the same loop.
								if((1 <= currentBlockForServerReq) && (currentBlockForServerReq != (nbBlockDL - 1))) {
									currentBlockForServerReq++;
								} else {
									return processSuccessful;
								}
							} else {
								// An empty POS reply repeats the same block for as long as
								// isRunning stays true.
								Log.w(TAG, LOG_PREFIX + "process(): WARNING : No data from the POS to send to EPOS");
							}
						}
					}

				} else {
					Log.d(TAG, LOG_PREFIX + "process(): No sendDataToPOS because the POS isn't connected");
					return processSuccessful;
				}
			} catch (Exception ex) {

				eventManager.fireEvent(2, Fluence.NOT_CONNECTED, "EPOS_CANNOT_CONNECT", -1);
				Log.e(TAG, LOG_PREFIX + "process():Check POS Connection. [" + ex + "]");
				return processSuccessful;
			}
		} else {
			// downloadResponse cannot be null at this point, so a stored intermediate block always
			// returns true.
			if (downloadResponse != null) {
				return true;
			} else {
				return false;
			}
		}

		return processSuccessful;
	}

	private void sendDataToEPOS(String posMsg, int currentBlock) {

		Log.v(TAG, LOG_PREFIX + "sendDataToEPOS():POS --> EPOS : " + posMsg);
		try {
			String data = formatSetCommand(credentials.getTerminalId(), posMsg, currentBlock);
			send(new String[]{setResultDownloadUrl, data});
		} catch (JSONException e) {
			Log.e(TAG, LOG_PREFIX + "Error while sending request : " + e.getMessage());
			return;
		} 

	}

	/**
	 * To format the data asking by the terminal to the server
	 */
	private String formatGetCommand(String terminalId, int numBlock) {

		String data = null;
		try {
			JSONObject req = new JSONObject();
			req.put("terminalId", terminalId);
			req.put("numBlock", numBlock);

			data = req.toString();
		} catch (Exception e) {
			Log.w(TAG, LOG_PREFIX + "formatGetCommand():Error ; " + e);
		}

		return data;
	}
	/**
	 * To format the data sending by the terminal to the server
	 */
	private String formatSetCommand(String terminalId, String command, int numBlock) throws JSONException {

		JSONObject req = new JSONObject();
		req.put("terminalId", terminalId);
		req.put("commandLine", command);
		req.put("numBlock", numBlock);

		return req.toString();
	}
	/**
	 * Posts data[1..] to the URL data[0] and returns the response body,
	 * or null when the server answers with a code other than 200
	 */
	private String send(String[] data) {

		StringBuffer buffer = new StringBuffer();
		OutputStream os;
		HttpURLConnection conn = null;

		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		try {
			String url = data[0];
			Log.v(TAG, LOG_PREFIX + "URL :" + url);
			String sessionId = Utils.sessionId;// Retrieve info
			String newSessionId = null;
			// A 400 answer repeats the whole POST every 50 ms while the task is running. Another
			// status code, a stopped task or an exception ends the loop.
			while(true){ // For POS 400
				if (url.startsWith("https")) {
					conn = prepareConnection(url);
				} else {
					URL url_ = new URL(url);
					conn = (HttpURLConnection) url_.openConnection();
				}

				// POST with a JSON body. Only the connect timeout is set here from EPOS_TIMEOUT.
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(EPOS_TIMEOUT);
				conn.setRequestProperty("Content-Type", "application/json");

				if(sessionId != null)
				{
					Log.d(TAG, LOG_PREFIX + "send() : put SessionId in the header 'Cookie' of the request");
					conn.setRequestProperty("Cookie", sessionId);
				}

				Log.v(TAG, LOG_PREFIX + "Adding params");
				// data[1..] are written one after another as a single body, using the platform
				// default charset.
				if (data.length > 1) {
					os = conn.getOutputStream();
					for (int i=1; i < data.length; i++) {
						os.write(data[i].getBytes());
					}            	
					os.close();         	
				}

				responseCode = conn.getResponseCode();
				// Case of the POS 400 : error 400 when the POS has no data to do a response back to the server
				if(responseCode != HttpURLConnection.HTTP_BAD_REQUEST || !isRunning)
					break;
				Log.d(TAG, LOG_PREFIX + "Receiving 400 : " + responseCode);
				try{Thread.sleep(50);}catch(Exception e){}
				// continue looping
			}

			Log.v(TAG, LOG_PREFIX + "Server response code : " + responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			// The body is read line by line and joined without the line breaks.
			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
			String output;      
			while ((output = br.readLine()) != null) {
				buffer.append(output);
			}

			// The Set-Cookie value is kept in the shared Utils.sessionId and sent as the Cookie
			// header on every later request.
			if(conn.getHeaderField("Set-Cookie") != null)
			{
				newSessionId = conn.getHeaderField("Set-Cookie");
				Utils.sessionId = newSessionId;
				Log.d(TAG, LOG_PREFIX + "send() : get SessionId in the header 'Set-Cookie' of the response");
			}
			conn.disconnect();

			// A session id other than the one sent stops the running task
			if(newSessionId != null)
			{
				if(!newSessionId.equals(sessionId))
					setRunning(false);
			} 
		} catch (Exception e) {
			Log.e(TAG, LOG_PREFIX + "Error : " + e.toString());
			return null;
		} 
		return buffer.toString();
	}

	/**
	 * Prepare client for SSL authentification
	 * 
	 * @return HttpsURLConnection
	 */
	private HttpsURLConnection prepareConnection(String url) throws Exception{
		Log.v(TAG, LOG_PREFIX + "prepareConnection");
		initSSLFactory();
		URL url_ = new URL(url);
		URLConnection urlConn = url_.openConnection();
		HttpsURLConnection conn = (HttpsURLConnection) urlConn;
		conn.setSSLSocketFactory(posSSLSocketFactory);
		return conn;
	}

	/**
	 * Init the ssl socket factory
	 */
	@SuppressLint("TrulyRandom")
	private void initSSLFactory() throws Exception{
		// The factory is static, so it is built once and shared by every task and every later
		// HTTPS call.
		if (posSSLSocketFactory != null) return;

		Log.v(TAG, LOG_PREFIX + "initSSLFactory");

		// Use the platform's default trust managers to validate the server certificate chain
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new SecureRandom());
		posSSLSocketFactory = sc.getSocketFactory();
	}

	/**
	 * Marshall the POS request
	 * @param serverResponse
	 * @return true if the response of the server is marshall successfully
	 * @throws Exception
	 */
	private boolean sendDataToPOS(String serverResponse) throws Exception {

		Log.v(TAG, LOG_PREFIX + "sendDataToPOS():Server response : " + serverResponse);

		boolean dataSent = false;
		/*
		 * The response is parsed and sent to the POS : The command is contained the variable commandLine 
		 */
		// TODO :Retrieve reponse code sent by EPOS to check that commanline is valid 
		String commandLine = "";
		JSONObject responseJSON = new JSONObject(serverResponse);
		// The server reply must be a JSON object with a string field "reponse". Otherwise this
		// throws, and process() reports EPOS_CANNOT_CONNECT.
		commandLine = (String) responseJSON.get("reponse");
		Log.v(TAG, LOG_PREFIX + "sendDataToPOS():Server message : " + commandLine);
		Log.v(TAG, LOG_PREFIX + "sendDataToPOS():Sending data to POS : " + commandLine);
		byte[] posData = StringUtils.stringtoBytes(commandLine);
		// Write in the POS 
		dataSent = write(posData,true);
		Log.d(TAG, LOG_PREFIX + "sendDataToPOS():Sending data to POS result : " + commandLine);

		return dataSent;
	}

	/**
	 * write data in the bt socket
	 * @param buffer
	 * @return True if data sent. False otherwise.
	 */
	private boolean write(byte[] buffer, boolean isEncoded) {

		boolean dataSent = false;

		// Nothing is written once isRunning is false, and the method then returns false.
		if (btSocket != null && isRunning) {
			try {
				Log.v(TAG, LOG_PREFIX + "write(): EPOS --> POS : " + StringUtils.byteToString(buffer));
				btSocket.getOutputStream().write(buffer);
				dataSent = true;

			} catch (IOException ex) {
				Log.e(TAG, LOG_PREFIX + "Error while sending data to POS : " + ex);
			}
		}

		return dataSent;
	}

	/**
	 * To receive data from POS 
	 * @return ACK + posMsg + ETX
	 */

	private String getDataFromPOS(int blockNumber) {

		// The POS may send the acknowledge and the telegram together in the bt stream,
		// or the acknowledge first and the telegram some time later

		byte[] response = new byte[1024];
		String posMessage = "";
		int index = 0;

		// Reading command
		mainloop:
			while (isRunning) {
				try {

					// We are going to wait for availability
					// 15 attempts of 100 mSec max
					int attemptCount = 0, maxAttempt = 15;
					while (attemptCount < maxAttempt) {
						if (btSocket.getInputStream().available() > 0)
							break;

						attemptCount++;
						try{Thread.sleep(100);}catch(Exception e){} //Should not be disturbed
					}

					// We are out of the loop, let's analyse why
					if (attemptCount != maxAttempt) {
						Log.v(TAG, LOG_PREFIX + "getDataFromPOS(): a response is available");
						// Each read appends after the bytes already held, so a reply split across
						// several reads builds up in one array of at most 1024 bytes.
						int dataLength = btSocket.getInputStream().read(response, index, response.length - index);
						Log.v(TAG, LOG_PREFIX + "getDataFromPOS():Response Length : " + dataLength);
						index += dataLength;

						Log.v(TAG, LOG_PREFIX + "getDataFromPOS():Response  \'" + response.toString() + "\' for the block " + blockNumber);
						if(verifyMessage(response, index, blockNumber)) {
							// A single byte is a bare ACK or NACK. It is accepted only for
							// intermediate blocks, since verifyMessage() rejects it for the other
							// blocks.
							if(index == 1) {
								Log.d(TAG, LOG_PREFIX + "getDataFromPOS():Response from POS is an ACK or NACK");
							} else {
								// Complete message, let's send an acknowledge
								Log.d(TAG, LOG_PREFIX + "getDataFromPOS():Response from POS is a complete message");
								// Only a full multi-byte telegram gets an ACK back. A bare ACK or
								// NACK is not answered.
								write(Utils.ACK_MSG, false);
							}

							posMessage = StringUtils.byteToString(response, 0, index);
							break mainloop;
						} else {
							Log.d(TAG, LOG_PREFIX + "getDataFromPOS():Response from POS is incomplete or wrong");
							// An incomplete or unchecked telegram goes back to wait for more
							// bytes. This is the only path that loops again. Timeouts and
							// exceptions fall through to the break below.
							continue;
						}
					} else {
						Log.w(TAG, LOG_PREFIX + "getDataFromPOS(): No data has been getting from the POS");
						isRunning = false;
						// "99" is posted to the server as this block's result so the server learns
						// the terminal failed, before the event is fired.
						sendDataToEPOS(REQUEST_TERMINAL_ERROR, blockNumber);
						eventManager.fireEvent(1, Fluence.DISCONNECTING, "POS_DISCONNECTING_DL_TECHNICAL_INCIDENT", -1);

					}
				} catch (IOException exx) {
					Log.e(TAG, LOG_PREFIX + "getDataFromPOS(): Error to POS : IOException [" + exx + "]");
					this.setRunning(false);
				} catch (IndexOutOfBoundsException exx) {
					Log.e(TAG, LOG_PREFIX + "getDataFromPOS(): Error to POS : IndexOutOfBoundsException [" + exx + "]");
					this.setRunning(false);
				} catch (RuntimeException exx) {
					Log.e(TAG, LOG_PREFIX + "getDataFromPOS(): Error to POS : RuntimeException [" + exx + "]");
					this.setRunning(false);
				} catch (Exception exx) {
					Log.e(TAG, LOG_PREFIX + "getDataFromPOS(): Error to POS : Error bt socket might have been closed [" + exx + "]");
					this.setRunning(false);
				}
				// The loop ends here after a timeout or any exception, leaving posMessage empty.
				break;
			}
		Log.v(TAG, LOG_PREFIX + "getDataFromPOS():End of polling");
		return posMessage;
	}

	private boolean verifyMessage(byte[] response, int index, int currentBlock) {

		// The same bounds as in process(): blocks 2 to nbBlockDL - 2 accept any reply, whatever
		// its length.
		if((1 < currentBlock) && (currentBlock < (nbBlockDL - 1))) { 
			// Intermediate blocks: only an ACK or NACK is expected
			Log.d(TAG, LOG_PREFIX + "verifyMessage(): Current Block is between 1 and N");

			if(index == 1) { 
				if(response[0] == Utils.ACK)
				{
					Log.d(TAG, LOG_PREFIX + "verifyMessage(): ACK received");
				} 
				else
				{
					Log.d(TAG, LOG_PREFIX + "verifyMessage(): NACK received");
				}
			} else {
				Log.d(TAG, LOG_PREFIX + "verifyMessage(): Error with lenght of the response from the POS ");
			}
			return true;

		}
		else
		{
			// Default case
			Log.d(TAG, LOG_PREFIX + "verifyMessage(): Current Block is O, 1 or N");

			// For block 0, block 1 and the last block, a bare ACK or NACK is not the answer: the
			// telegram that follows is awaited.
			if (index == 1){
				if(response[0] == Utils.ACK)
				{
					Log.d(TAG, LOG_PREFIX + "verifyMessage(): Mobile just received the ACK and not the message");
				}
				else
					Log.d(TAG, LOG_PREFIX + "verifyMessage(): Mobile just received the NACK and not the message");

				// posMessage is just the ACK or NACK, wait for the message
				return false;
			}
			else{
				// A reply shorter than 5 bytes cannot hold the leading byte, STX, content, ETX and
				// the byte after ETX, so more input is awaited.
				if (index < 5){
					// Case : the close is not totally treated, we should wait for new buffer
					return false;
				}
				else
				{
					// ACK case
					if(response[0] == Utils.ACK) 
					{
						Log.d(TAG, LOG_PREFIX + "verifyMessage(): Mobile received the ACK");
						if(response[1] == Utils.STX)
						{
							// ETX is checked at the second-to-last position. One more byte is
							// expected after it before the telegram counts as complete.
							if(response[index - 2] == Utils.ETX)
							{
								// Last element, should be ETX, let's get out
								Log.d(TAG, LOG_PREFIX + "verifyMessage(): Mobile received the ETX properly");
								return true;
							}
							else
							{
								//Case : the close is not totally treated, we should wait for new buffer
								Log.d(TAG, LOG_PREFIX + "verifyMessage(): Mobile not received the ETX properly");
								return false; 
							}
						}
						else{
							//Case : the close is not totally treated, we should wait for new buffer
							return false; 
						}
					}
					else // NACK case
					{
						Log.d(TAG, LOG_PREFIX + "verifyMessage(): Mobile received the NACK");
						// The NACK path does not check for STX. Only the ETX position decides
						// whether the telegram is complete.
						if(response[index - 2] == Utils.ETX)
						{
							// Last element, should be ETX, let's get out
							Log.d(TAG, LOG_PREFIX + "verifyMessage(): Mobile received the ETX properly");
							return true;
						}
						else
						{
							//Case : the close is not totally treated, we should wait for new buffer
							Log.d(TAG, LOG_PREFIX + "verifyMessage(): Mobile not received the ETX properly");
							return false; 
						}
					}
				}
			}
		}

	}

	// Manage data from server part
	private void setDataToDlBuffer(int inIdBlock, String inData) {
		Log.v(TAG, LOG_PREFIX + "setDataToDlBuffer(): stock the data '" + inData + "' corresponding to the block number " + inIdBlock);
		try {
			// add(index, ...) inserts and needs index <= size(). Blocks are stored in order 0, 1,
			// 2 …, so each index equals the current size. A larger index throws and is only
			// logged.
			downloadBuffer.add(inIdBlock, inData);
		} catch (Exception ex) {
			Log.w(TAG, LOG_PREFIX + "setDataToDlBuffer:Cannot process. [" + ex + "]");
		}
	}
	private String getDataFromDlBuffer(int inIdBlock) {
		Log.v(TAG, LOG_PREFIX + "getDataFromDlBuffer(): get the data corresponding to the block number " + inIdBlock);
		return downloadBuffer.get(inIdBlock);
	}

	private void eraseDlBuffer() {
		Log.v(TAG, LOG_PREFIX + "eraseDlBuffer()");
		downloadBuffer.clear();
	}
}
