/*
 * Polls a server for commands for a Bluetooth-connected POS device, forwards each command to the
 * device and posts the device's framed reply back to the server. doInBackground starts
 * loopProcess, which runs process about every EPOS_POLLING_TIMER ms until isRunning is cleared.
 * Each process call POSTs JSON credentials to getCommandURL, writes the returned commandLine to
 * the socket, and getDataFromPOS reads an STX…ETX frame checked by verifyMessage and sends it to
 * setCommandUrl. send keeps the server's session cookie in lastSessionId. Every instance shares
 * one lazily built SSL socket factory.
 */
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
 * Processing Store Server order
 */
public class RequesterTask extends AsyncTask<Void, Void, Void> {

	private static final String LOG_PREFIX = "REQUESTER_TASK:";
	private static final String TAG = "net.alremex.bfi.fluence.api";
	/**
	 * Both URLs come from the Config resource bundle in the constructor; setCommandUrl receives
	 * POS replies and getCommandURL is polled for commands.
	 */
	private String setCommandUrl;
	private String getCommandURL;
	private EventManager eventManager;
	private Credentials credentials;
	/**
	 * loopProcess, the 400-retry in send and the read loop in getDataFromPOS all check this flag,
	 * so clearing it ends each of them at its next check.
	 */
	private boolean isRunning;
	/**
	 * Static, so every instance shares the factory that initSSLFactory builds on first use.
	 */
	private static SSLSocketFactory posSSLSocketFactory;
	/**
	 * Raw Set-Cookie value from the last 200 response, or from setSessionId; send puts it in a
	 * Cookie header.
	 */
	private String lastSessionId;
	/**
	 * Pause in milliseconds between polling cycles; public and static, so a change applies to
	 * every instance.
	 */
	public static int EPOS_POLLING_TIMER = 500;
	/**
	 * Connect timeout in milliseconds applied to each connection that send opens.
	 */
	public static int EPOS_TIMEOUT = 7000;
	private BluetoothSocket btSocket;

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Clearing the flag fires DISCONNECTING here; loopProcess fires DISABLED once its current
	 * cycle finishes.
	 */
	public void setRunning(boolean isRunning) {
		if (!isRunning) {
			this.eventManager.fireEvent(Fluence.EPOS, Fluence.DISCONNECTING, "EPOS_DISCONNECTING", -1);
		}
		this.isRunning = isRunning;
	}

	public void setSessionId(String id){
		this.lastSessionId = id;
	}

	/**
	 * ResourceBundle.getBundle and getString throw MissingResourceException if the bundle or
	 * either key is absent, so construction fails without both URLs.
	 */
	public RequesterTask(EventManager em, Credentials credentials, BluetoothSocket btSocket) {
		super();
		this.eventManager = em;
		this.credentials = credentials;
		this.btSocket = btSocket;
		final ResourceBundle labels = ResourceBundle.getBundle("net.alremex.bfi.fluence.api.Config");
		this.setCommandUrl = labels.getString(Constants.SERVER_URL_1);
		this.getCommandURL = labels.getString(Constants.SERVER_URL_2);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		Log.v(TAG, LOG_PREFIX + "doInBackground():Launching EPOS requester");
		// The loop starts only if it is not already running. loopProcess fires CONNECTING again,
		// so each start emits two CONNECTING events.
		if (!isRunning) {
			this.eventManager.fireEvent(Fluence.EPOS, Fluence.CONNECTING, "EPOS_CONNECTING", -1);
			loopProcess();
		}
		return null;
	}

	private void loopProcess() {
		Log.v(TAG, LOG_PREFIX + "loopProcess()");
		isRunning = true;
		this.eventManager.fireEvent(Fluence.EPOS, Fluence.CONNECTING, "EPOS_CONNECTING", -1);
		// Blocks the background thread. Exceptions from a cycle are logged and swallowed so that
		// one failed cycle never ends polling.
		while (isRunning) {
			try {
				process();
			} catch (Exception ex) {
				Log.w(TAG, LOG_PREFIX + "loopProcess():Cannot process. [" + ex + "]");
			}
			try {
				Thread.sleep(EPOS_POLLING_TIMER);
			} catch (Exception e) {
				// nothing to do
			}
		}
		this.eventManager.fireEvent(Fluence.EPOS, Fluence.DISABLED, "EPOS_DISCONNECTED", -1);
	}

	/**
	 * Both flags are locals set to true on each call, so CONNECTED or NOT_CONNECTED fires on every
	 * cycle. send returns an empty string rather than null after an exception. That empty text
	 * takes the connected branch, and its JSON parse then fails into the catch below.
	 */
	private void process() {
		Log.v(TAG, LOG_PREFIX + "process()");
		boolean notDisconnected = true;
		boolean notConnected = true;
		String serverData = formatGetCommand(this.credentials.getTerminalId(),
				this.credentials.getUserId(), this.credentials.getPassword());
		String serverResponse = send(new String[] {this.getCommandURL, serverData});
		if (serverResponse != null) {
			if (notConnected) {
				this.eventManager.fireEvent(Fluence.EPOS, Fluence.CONNECTED, "EPOS_CONNECTED", -1);
				notConnected = false;
			}
			notDisconnected = true;
			try {
				sendDataToPOS(serverResponse);
				getDataFromPOS();
			} catch (Exception ex) {
				this.eventManager.fireEvent(Fluence.EPOS, Fluence.NOT_CONNECTED, "EPOS_CANNOT_CONNECT", -1);
				Log.e(TAG, LOG_PREFIX + "process():Check POS Connection. [" + ex + "]");
			}
		} else {
			if (notDisconnected) {
				this.eventManager.fireEvent(Fluence.EPOS, Fluence.NOT_CONNECTED, "EPOS_CANNOT_CONNECT", -1);
				notDisconnected = false;
			}
			notConnected = true;
		}
	}

	/**
	 * The caller passes the user id as merchantName and the password as seal, for example
	 * {"terminalId":"T1","merchantName":"U1","seal":"…"}. On failure this returns null.
	 */
	private String formatGetCommand(String terminalID, String merchantName, String seal) {
		String data = null;
		try {
			JSONObject json = new JSONObject();
			json.put("terminalId", terminalID);
			json.put("merchantName", merchantName);
			json.putOpt("seal", seal);
			data = json.toString();
		} catch (Exception ex) {
			Log.w(TAG, LOG_PREFIX + "formatGetCommand():Error ; " + ex);
		}	
		return data;
	}

	/**
	 * Wraps the POS text with a nested terminal object; the caller fills it with the same
	 * credential fields as the get command.
	 */
	private String formatSetCommand(String posData, String terminalID, String merchantName,
			String seal) throws JSONException {
		JSONObject terminalJSON = new JSONObject();
		terminalJSON.put("terminalId", terminalID);
		terminalJSON.put("merchantName", merchantName);
		JSONObject json = new JSONObject();
		json.put("commandLine", posData);
		json.put("terminal", terminalJSON);
		json.put("seal", seal);
		return json.toString();
	}

	private boolean sendDataToPOS(String serverResponse) throws Exception {
		Log.v(TAG, LOG_PREFIX + "sendDataToPOS():Server response : " + serverResponse);
		boolean dataSent = false;
		// A missing commandLine makes get throw JSONException, and a non-string value throws
		// ClassCastException. Either one reaches process, which fires NOT_CONNECTED.
		JSONObject obj = new JSONObject(serverResponse);
		String command = (String) obj.get("commandLine");
		String lastCommand = "0";
		try {
			// status is optional; when it is absent, lastCommand keeps "0".
			lastCommand = (String) obj.get("status");
		} catch (Exception e) {
		}
		Log.v(TAG, LOG_PREFIX + "sendDataToPOS():Server message : " + command);
		// A command beginning with "[ACK]" is not written, and the method returns false. Both
		// other branches frame and write the whole command; status "1" changes only what is
		// logged.
		if (!command.startsWith("[ACK]")) {
			if (lastCommand.equals("1")) {
				String finalMessage = command.substring(5);
				Log.v(TAG, LOG_PREFIX + "sendDataToPOS():Last command received");
				Log.v(TAG, LOG_PREFIX + "sendDataToPOS():Sending data to POS : " + finalMessage);
				byte[] posData = Utils.formatMessage(StringUtils.stringtoBytes(command));
				dataSent = write(posData, true);
			} else {
				Log.v(TAG, LOG_PREFIX + "sendDataToPOS():Sending data to POS : " + command);
				byte[] posData = Utils.formatMessage(StringUtils.stringtoBytes(command));
				dataSent = write(posData, true);
			}
		}
		Log.d(TAG, LOG_PREFIX + "sendDataToPOS():Sending data to POS result : " + command);
		return dataSent;
	}

	private void getDataFromPOS() {
		// read the response from the POS
		byte[] response = new byte[1024];

		try {
			int i = 0;
			// Checks up to three times, 500 ms apart, for bytes from the POS. If all three checks
			// find nothing, i ends at 3 and nothing is sent to the server.
			for (i =0  ; i < 3 ; i++) {
				if (btSocket.getInputStream().available() > 0) {
					break;
				}
				try {
					Thread.sleep(500);
				} catch (Exception e1) {
					// pass.
				}
			}
			if (i == 3) {
				// no data
				return;
			}

			// Number of bytes already stored in response; each read appends after them.
			int index = 0;

			// Bytes accumulate from index onward in the 1024-byte buffer until verifyMessage
			// accepts the total. A stop, a read exception, a closed stream or a full buffer ends
			// the read without sending anything to the server.
			while (true) {
				if (!isRunning) {
					return;
				}

				try {
					Thread.sleep(200);
				} catch (Exception e1) {
					// pass.
				}
				
				Log.v(TAG, LOG_PREFIX + "getDataFromPOS():Available response = " + btSocket.getInputStream().available());
				try {
					int len = btSocket.getInputStream().read(response, index, response.length - index);
					
					Log.v(TAG, LOG_PREFIX + "getDataFromPOS():Response Length : " + len);
					if (len < 0) {
						return;
					}
					// Example: a first read of four bytes STX,'A','B','C' fails the check and
					// index becomes 4. A second read of ETX plus one byte gives a total of 6,
					// where response[4] is ETX, so the frame is accepted.
					if (!verifyMessage(response, index + len)) {
						index += len;
						if (index >= response.length) {
							return;
						}
						continue;
					}
					
					// A lone ACK is accepted but not acknowledged; every other accepted frame is
					// answered with ACK_MSG.
					if ((index + len) != 1) {
						write(Utils.ACK_MSG, false);
					}
				} catch (Exception e) {
					// skip
					Log.v(TAG, LOG_PREFIX + "getDataFromPOS():Error bt socket might have been closed [" + e + "]");
					return;
				}
				
				break;
			}

			Log.v(TAG, LOG_PREFIX + "getDataFromPOS():End of polling");

			/*
			 * read the message and change it to a string
			 */

			String posMessage = StringUtils.byteToString(response);
			Log.v(TAG, LOG_PREFIX + "getDataFromPOS():POS --> EPOS : " + posMessage);

			// send the POS data to the server
			String serverData = formatSetCommand(posMessage, this.credentials.getTerminalId(),
					this.credentials.getUserId(), this.credentials.getPassword());
			// The server's answer is not used; the next poll fetches the next command.
			send(new String[] {this.setCommandUrl, serverData});
			Log.v(TAG, LOG_PREFIX + "getDataFromPOS() :Data from POS : " + posMessage);
		} catch (IOException ex) {
			Log.e(TAG, LOG_PREFIX + "Error : " + ex.getMessage());
		} catch (JSONException ex) {
			Log.e(TAG, LOG_PREFIX + "Error while sending request : " + ex.getMessage());
		}
	}

	/**
	 * Send request
	 * 
	 * @param params the URL followed by the request body parts
	 * @return the response body, or null if the server answered with an error code
	 */
	private String send(String[] params) {
		StringBuffer buffer = new StringBuffer();
		try {
			String url = params[0];
			
			Log.v(TAG, LOG_PREFIX + "URL :" + url);

			HttpURLConnection conn = null;
			// The loop sends one request per pass; a pass that gets 400 stays in the loop and
			// retries.
			int respCode = 400;
			
			
			// A 400 response is retried every 50 ms while the task is running. Any other code ends
			// the loop.
			while (true) {
				// Only URLs starting with "https" use the shared SSL factory; any other URL must
				// open an HttpURLConnection or the cast throws.
				if (url.startsWith("https")) {
					conn = prepareConnection(url);
				} else {
					conn = (HttpURLConnection) new URL(url).openConnection();
				}
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(EPOS_TIMEOUT);
				conn.setRequestProperty("Content-Type", "application/json");
				if (this.lastSessionId != null) {
					conn.setRequestProperty("Cookie", this.lastSessionId);
				}
				Log.v(TAG, LOG_PREFIX + "Adding params");
				// Every element after the URL is written back to back with the platform default
				// charset, so the body is their concatenation.
				if (params.length > 1)  {
					OutputStream os = conn.getOutputStream();
					for (int i = 1 ; i < params.length ; i++) {
						os.write(params[i].getBytes());
					}
					os.close();
				}
				// getResponseCode sends the request and waits for the status line.
				respCode = conn.getResponseCode();
				if (respCode == HttpURLConnection.HTTP_BAD_REQUEST) {
					Log.d(TAG, LOG_PREFIX + "Receiving 400 : " + respCode);
					// A stop during the 400 retries returns null instead of retrying.
					if (!isRunning) {
						return null;
					}
					try {
						Thread.sleep(50);
					} catch (Exception e) {
						// nothing
					}
				} else {
					Log.v(TAG, LOG_PREFIX + "Server response code : " + respCode);
					// HttpsURLConnection inherits HTTP_OK (200) from HttpURLConnection, so this
					// checks the same code for both schemes.
					if (respCode == HttpsURLConnection.HTTP_OK) {
						// okay
						BufferedReader br = new BufferedReader(new InputStreamReader(
								(conn.getInputStream())));
						String output;
						while ((output = br.readLine()) != null) {
							buffer.append(output);
						}
						if (conn.getHeaderField("Set-Cookie") != null) {
							this.lastSessionId = conn.getHeaderField("Set-Cookie");
						}
						conn.disconnect();
					} else {
						// Any code other than 200 or 400 returns null, which process reports as
						// NOT_CONNECTED.
						return null;
					}
					break;
				}
			}

		} catch (Exception ex) {
			Log.e(TAG, LOG_PREFIX + "Error : " + ex.toString());
		}
		// After an exception, the text gathered so far, often empty, is returned and never null.
		return buffer.toString();
	}

	private HttpsURLConnection prepareConnection(String url) throws Exception {
		Log.v(TAG, LOG_PREFIX + "prepareConnection");
		initSSLFactory();
		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		conn.setSSLSocketFactory(posSSLSocketFactory);
		return conn;
	}

	@SuppressLint("TrulyRandom")
	private void initSSLFactory() throws Exception {
		// Built once and reused by later connections and instances.
		if (posSSLSocketFactory == null) {
			Log.v(TAG, LOG_PREFIX + "initSSLFactory");
			SSLContext sslContext = SSLContext.getInstance("SSL");
			// default trust managers: the server certificate is validated
			sslContext.init(null, null, new java.security.SecureRandom());
			posSSLSocketFactory = sslContext.getSocketFactory();
		}
	}

	// verify if the message is correctly formatted
	// if the message has only 1 byte and the 0 index
	// is the ACK message, it will return is it as a valid message.
	private boolean verifyMessage(byte[] response, int index) {

		// Example: one received byte equal to ACK is a complete acknowledgement.
		if (index == 1 && response[0] == Utils.ACK) {
			return true;
		}

		// ignore trailing ACK bytes
		while (response[index - 1] == Utils.ACK) {
			index--;
		}

		// Fewer than three bytes cannot hold STX, ETX and the trailing byte.
		if (index < 3) {
			return false;
		}
		// the message starts with STX, optionally preceded by an ACK
		if (response[0] == Utils.ACK) {
			if (response[1] != Utils.STX) {
				return false;
			}

		} else {
			if (response[0] != Utils.STX) {
				return false;
			}

		}

		// the byte before the last one must be ETX (3)
		if (response[index - 2] != Utils.ETX) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true once the bytes are written to the socket stream. It returns false if there is
	 * no socket or the write throws IOException.
	 */
	private boolean write(byte[] bytesToSend, boolean waitForAck) {
		boolean result = false;
		if (btSocket != null) {
			try {
				Log.v(TAG, LOG_PREFIX + "EPOS --> POS : " + StringUtils.byteToString(bytesToSend));
				btSocket.getOutputStream().write(bytesToSend);
				result = true;
			} catch (IOException e) {
				Log.e(TAG, LOG_PREFIX + "Error while sending data to POS : " + e);
			}
		}
		return result;
	}

}
