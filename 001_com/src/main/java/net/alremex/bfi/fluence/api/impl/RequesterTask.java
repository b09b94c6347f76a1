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
import java.security.SecureRandom;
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
 * This is the request side. It will continuously poll the servers for commands,
 * send them to the POS through the Bluetooth socket and send the POS replies back to the servers.
 * The polling stops once isRunning is set to false, e.g. when the connection to the POS is closed.
 * The EventManager is used to notify the calling class of the connection state.
 */
public class RequesterTask extends AsyncTask<Void, Void, Void>{
	/** Class Logger */
    private static final String TAG = "net.alremex.bfi.fluence.api";
    private static final String LOG_PREFIX = "REQUESTER_TASK:";
    
	/**
	 * epos GET polling timer
	 */
	public static int EPOS_POLLING_TIMER = 500;
	/**
	 * epos TIMEOUT
	 */
	public static int EPOS_TIMEOUT = 7000;
	
	/**
	 * session id
	 */
	private static String lastSessionId;
    
    /**
     * Event manager used to notify the calling class
     */
    private EventManager eventManager;

    /**
     * Credentials used to log on to the servers
     */
    private Credentials credentials;

    /**
     * Bluetooth socket to connect to the POS device 
     */
    private BluetoothSocket btSocket;

    /**
     * SSL Socket Factory required for https connections
     */
    private static SSLSocketFactory posSSLSocketFactory;
    
    private String setCommandUrl;
    private String getCommandURL;
    
    /**
     * Whether the polling loop is running
     */
    private boolean isRunning;

    public boolean isRunning() {
    	return isRunning;
    }
    
    public void setRunning(boolean pIsRunning) {
    	// The stop event tells listeners whether the POS link was still up when stopping began.
    	// Starting the task fires no event here.
    	if(pIsRunning==false){
    		Log.d(TAG, LOG_PREFIX+"setRunningd(): isRunning : "+pIsRunning);
    		if(btSocket!=null && btSocket.isConnected()){
        		eventManager.fireEvent(2, Fluence.DISCONNECTING, "EPOS_DISCONNECTING", -1);
        	} else {
        		eventManager.fireEvent(2, Fluence.DISCONNECTING, "EPOS_DISCONNECTING_BECAUSE_OF_TERMINAL", -1);
        	}
    	}
    	isRunning = pIsRunning;
    }
    
    /**
     * lastSessionId is static, so all instances share it.
     */
    public void setSessionId(String pLastSessionId) {
    	Log.d(TAG, LOG_PREFIX+"setSessionId()");
    	lastSessionId = pLastSessionId;
    }
    
    public String getSessionId() {
    	Log.d(TAG, LOG_PREFIX+"getSessionId()");
    	return lastSessionId;
    }

    
    /**
     * Save the EventManager, the Credentials and the Bluetooth socket references.
     * Read the server command URLs from the configuration bundle.
     */
    public RequesterTask(EventManager eventManager, Credentials pCredentials, BluetoothSocket pBTSocket){
        this.eventManager = eventManager;
        this.credentials = pCredentials;
        this.btSocket = pBTSocket;
    	ResourceBundle rb = ResourceBundle.getBundle("net.alremex.bfi.fluence.api.Config");
        this.setCommandUrl = rb.getString(Constants.SERVER_SET_COMMAND_URL);
        this.getCommandURL = rb.getString(Constants.SERVER_GET_COMMAND_URL);
    }
    
    /**
     * Launch POS Requester task
     */
    @Override protected Void doInBackground(Void... params) {
    	Log.v(TAG, LOG_PREFIX+"doInBackground():Launching EPOS requester");
    	// The loop only starts if the task is not already marked as running. loopProcess then sets
    	// the flag itself.
    	if(isRunning==false){
	    	eventManager.fireEvent(2, Fluence.CONNECTING, "EPOS_CONNECTING", -1);
	    	loopProcess();
    	}
        return null;
    }

    /**
     * Loop on process() every EPOS_POLLING_TIMER ms while isRunning is true.
     */
    private void loopProcess(){
    	Log.v(TAG, LOG_PREFIX+"loopProcess()");
      // isRunning is a plain field that other threads may set through setRunning. It is checked
      // once per 500 ms cycle, so a stop takes effect after the current process() call.
      isRunning = true;
      eventManager.fireEvent(2, Fluence.CONNECTING, "EPOS_CONNECTING", -1);

    	while (isRunning){
    		try {
        		process();
        	} catch (Exception e){
        		Log.w(TAG, LOG_PREFIX+"loopProcess():Cannot process. ["+e+"]");
        	}
        	
        	try {
        		Thread.sleep(EPOS_POLLING_TIMER); // Wait EPOS_POLLING_TIMER ms
        	} catch (Exception e){}
    	}
    }

    /**
     * This Method will POST to the server to ask for a command. If the server sends
     * a commandLine then it will send that command to the Bluetooth socket attached. Upon receiving
     * the reply from the POS device, it will be sent back to the server with the command of set.
     */
    private void process() {
    	Log.v(TAG, LOG_PREFIX+"process()");
    	boolean isFirst = true;
    	boolean sendEvent = true;
    	String serverData = formatGetCommand(credentials.getTerminalId(), credentials.getUserId(), credentials.getPassword());
    	String serverResponse = send(new String[]{getCommandURL, serverData});
    	// A null body, or a body that is exactly one of these status strings, ends the polling
    	// loop. Any other text, including an empty string, is treated as a command and parsed as
    	// JSON in sendDataToPOS.
    	if (serverResponse==null || serverResponse.equals("404") || serverResponse.equals("405") || serverResponse.equals("204") || serverResponse.equals("503")) {
    		// Launch event server disconnected
    		if(isFirst) {
			    eventManager.fireEvent(2, Fluence.NOT_CONNECTED, "EPOS_CANNOT_CONNECT", -1);
				isFirst = false;
			}
    		sendEvent = true;
			isRunning=false;
		} else {
	    		// Launch event server connected
			    if(sendEvent) {
			    	eventManager.fireEvent(2, Fluence.CONNECTED, "EPOS_CONNECTED", -1);
			    	sendEvent = false;
			    }
			    isFirst = true;
			try {
	    		// Check if BT is connected
	    		if(btSocket.isConnected()){
	    			Log.d(TAG, LOG_PREFIX+"process(): sendDataToPOS ");
	    	    	sendDataToPOS(serverResponse);
	    			getDataFromPOS();
	    		} else {
	    			Log.d(TAG, LOG_PREFIX+"process(): No sendDataToPOS because the POS isn't connected");
	    	    	}
	    	    } catch (Exception e) {
	    	    	eventManager.fireEvent(2, Fluence.NOT_CONNECTED, "EPOS_CANNOT_CONNECT", -1);
	    	    	Log.e(TAG, LOG_PREFIX+"process():Check POS Connection. ["+e+"]");
	    	    }
		}
	        
	    }
    
    /**
     * Format get command
     * @param pTerminalId
     * @param pMerchantName
     * @param pSeal
     */
    private String formatGetCommand(String pTerminalId, String pMerchantName, String pSeal) {
    	JSONObject terminalJSON;
		String data = null;
		try {
			terminalJSON = new JSONObject();

			terminalJSON.put("terminalId", pTerminalId);
			terminalJSON.put("merchantName", pMerchantName);
			// putOpt leaves out "seal" when the password is null, whereas formatSetCommand always
			// puts it.
			terminalJSON.putOpt("seal", pSeal);
			data = terminalJSON.toString();
		} catch (Exception e) {
			Log.w(TAG, LOG_PREFIX+"formatGetCommand():Error ; "+e);
		}
		return data;
    }
    
    /**
     * Format set command
     * @param pCommandLine
     * @param pTerminalId
     * @param pMerchantName
     * @param pSeal
     * @throws JSONException
     */
    private String formatSetCommand(String pCommandLine, String pTerminalId, String pMerchantName, String pSeal) throws JSONException{
    	JSONObject terminalJSON = new JSONObject();

		terminalJSON.put("terminalId", pTerminalId);
		terminalJSON.put("merchantName", pMerchantName);

		JSONObject commandJSON = new JSONObject();
		commandJSON.put("commandLine", pCommandLine);
		commandJSON.put("terminal", terminalJSON);
		commandJSON.put("seal", pSeal);
		return commandJSON.toString();
    }
    
    /**
     * This method will send the `commandLine` field of the incoming server response to the POS,
     * unless it starts with "[ACK]". When the status is "1" the command is the last one of the
     * current transaction and the task is stopped afterwards.
     *
     * @param pServerResponse Response from the server. Must have a `commandLine` field.
     * @return true if the data was written to the POS
     * @throws Exception
     */
    private boolean sendDataToPOS(String pServerResponse) throws Exception {
    	Log.v(TAG, LOG_PREFIX+"sendDataToPOS():Server response : "+pServerResponse);
    	JSONObject responseJSON;
        String commandLine;
        String status = "0";
        boolean result = false;

        responseJSON = new JSONObject(pServerResponse);
        // The cast and get throw if commandLine is missing or is not a string. That exception
        // reaches process(). A missing or non-string status falls back to "0".
        commandLine = (String) responseJSON.get("commandLine");
        try {
		status = (String) responseJSON.get("status");
	} catch(Exception e){
		status = "0";
	}
		
		Log.v(TAG, LOG_PREFIX+"sendDataToPOS():Server message : "+commandLine);
        
    	// Commands starting with "[ACK]" are not written to the POS, but process() still calls
    	// getDataFromPOS afterwards.
    	if(!commandLine.startsWith("[ACK]")) {

			if(status.equals("1")) {
				Log.v(TAG, LOG_PREFIX+"sendDataToPOS():Last command of the current transaction is received");
				String finalMessage = commandLine.substring(5);
				Log.v(TAG, LOG_PREFIX+"sendDataToPOS():Sending data to POS : "+finalMessage);
				// The full commandLine is written here. finalMessage, with its first 5 characters
				// removed, is only logged.
				byte[] posData = StringUtils.stringtoBytes(commandLine);
				posData = Utils.formatMessage(posData);
				result = write(posData, true);
				int i = 0;
				while(i < 10) {
					if(result == false) {
						Log.d(TAG, LOG_PREFIX+"sendDataToPOS():Last message not write on the pos, attempt " + i);
						i++;
						try {
							Thread.sleep(100);
						} catch (Exception e){}
					} else {
						Log.d(TAG, LOG_PREFIX+"sendDataToPOS():Last message write on the pos");
						i=0;
						break;
					}
				}
				// After the last command of a transaction, the loop stops whether or not the write
				// succeeded.
				setRunning(false);
			} else {
				Log.v(TAG, LOG_PREFIX+"sendDataToPOS():Sending data to POS : "+commandLine);
				byte[] posData = StringUtils.stringtoBytes(commandLine);
				posData = Utils.formatMessage(posData);
				result = write(posData, true);
			}
		}
		Log.d(TAG, LOG_PREFIX+"sendDataToPOS():Sending data to POS result : "+commandLine);
        return result;
    }

    /**
     * Once a commandLine has been sent to the Bluetooth socket, this method will wait till 
     * it receives some data and then read and convert it into a string. It will then be sent
     * to the server for processing.
     */
    private void getDataFromPOS(){
      int lengthData = 0;
      // Receive data from POS
      byte[] buffer = new byte[1024];
      int bytes = 0;
      
      try {
        // Wait 1.5s max
        boolean endPolling = true;
        int i = 0;
        while (endPolling){
          // Waits up to 15 checks of 100 ms, about 1.5 s, for the first byte. If nothing arrives,
          // the server gets no set command for this round.
          if (btSocket.getInputStream().available()>0){ // Data received
            endPolling = false;
            i=0;
            break;
          } else {
            i++;
            try {
            	Thread.sleep(100);
            } catch (Exception e){}
          }
          if (i==15) break; // 1.5s max
        }

        // If response not received from POS, return
        if (i==15) return;

        endPolling = true;
        
        // Keep reading until a valid message is received
        while (endPolling){
          Log.v(TAG, LOG_PREFIX+"getDataFromPOS():Available response = "+btSocket.getInputStream().available());
          try {
        	Log.d(TAG, LOG_PREFIX+"getDataFromPOS():read the response");
        	// Read data from POS in buffer
        	bytes = btSocket.getInputStream().read(buffer, lengthData, buffer.length-lengthData);
        	Log.v(TAG, LOG_PREFIX+"getDataFromPOS():Response Length : "+bytes);
        	if (bytes < 0) return;
        	
        	lengthData = lengthData+bytes;
        	Log.v(TAG, LOG_PREFIX+"getDataFromPOS():Response  : "+buffer.toString());
        	  
        	if (verifyMessage(buffer, lengthData)){ // Message is valid
        		// A lone ACK from the POS is not acknowledged. Every framed reply gets an ACK
        		// before it is forwarded.
        		if (lengthData!=1){
        			write(Utils.ACK_MSG, false);
        		}
              endPolling = false;
            } else if (lengthData >= buffer.length) {
              return;
            }
          
          } catch (Exception ex) {Log.v(TAG, LOG_PREFIX+"getDataFromPOS():Error bt socket might have been closed ["+ex+"]"); return;}
          
          if (endPolling) {
            try {
            	Thread.sleep(100); // Wait 100ms
            } catch (Exception e){}
          }
        }
        Log.v(TAG, LOG_PREFIX+"getDataFromPOS():End of polling");
        // Convert buffer to string
        String posMessage = StringUtils.byteToString(buffer, 0, lengthData);
        Log.v(TAG, LOG_PREFIX+"getDataFromPOS():POS --> EPOS : "+posMessage);
        // Format JSON
	    String serverData = formatSetCommand(posMessage, credentials.getTerminalId(), credentials.getUserId(), credentials.getPassword());
	    //send response to the server
	    send(new String[]{setCommandUrl, serverData});
		Log.v(TAG, LOG_PREFIX+"getDataFromPOS() :Data from POS sent");
      } catch (IOException e) {
        Log.e(TAG, LOG_PREFIX+"Error to POS : "+e.getMessage());
      } catch (JSONException e) {
        Log.e(TAG, LOG_PREFIX+"Error while sending request : "+e.getMessage());
      }
 
    }

    /**
     * Generic function to send http requests to a url with a set of parameters.
     *
     * @param data Holds the URL of the server on the first position, followed by the parameters to be submitted.
     * @return Response from the server
     */
    private String send(String[] data) {
      StringBuffer buffer = new StringBuffer();
      try {
        String url = data[0];
        Log.v(TAG, LOG_PREFIX+"URL :"+ url);
        int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
        HttpURLConnection conn = null;
        String sessionId = Utils.sessionId;
        String newSessionId = null;
        
        // A 400 reply is retried with the same body every 50 ms while the task is running. It is
        // the only code that loops here. Any other non-200 code returns null, which process()
        // treats as a lost server.
        while(responseCode==HttpURLConnection.HTTP_BAD_REQUEST) { // Bad request
	        if (url.startsWith("https")){
	        	conn = prepareConnection(url);
	        } else {
	        	conn = (HttpURLConnection) (new URL(url).openConnection());
	        }
	   
	        conn.setDoOutput(true);
	        conn.setRequestMethod("POST");
	        // Only the connect timeout is set. Reads use the connection default.
	        conn.setConnectTimeout(EPOS_TIMEOUT);
	        conn.setRequestProperty("Content-Type", "application/json");
	        
	        // The cookie comes from Utils.sessionId, which is shared across requests. The
	        // lastSessionId field of this class is not used here.
	        if (sessionId!=null){
	        	
	        	Log.d(TAG, LOG_PREFIX+"send() : put SessionId" +
			   			" in the header 'Cookie' of the request");
	        	
	        	conn.setRequestProperty("Cookie", sessionId);
	        	
	        }
	   
	        Log.v(TAG, LOG_PREFIX+"Adding params");
	        if (data.length>1){
	          OutputStream os = conn.getOutputStream();
	          for (int i=1;i<data.length;i++){
	            // The parameters are written back to back with the platform default charset and no
	            // separator.
	            os.write(data[i].getBytes());
	          }
	          os.close();
	        }
	        responseCode = conn.getResponseCode();
	        if(responseCode==HttpURLConnection.HTTP_BAD_REQUEST) {
	        	Log.d(TAG, LOG_PREFIX+"Receiving 400 : "+responseCode);
	        	if (!isRunning) return null;
	        	try {
	        		Thread.sleep(50);
	        	} catch (Exception e){}
	        } else {
	        	Log.v(TAG, LOG_PREFIX+"Server response code : "+responseCode);
	        	
	        	if(responseCode!=HttpURLConnection.HTTP_OK) return null;
	        	BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        	String output;
	        	while ((output = br.readLine()) != null) {
	        		buffer.append(output);
	        	}
	        	
	        	// A Set-Cookie value replaces the shared session id. If it differs from the one
	        	// that was sent, including the first cookie received when none was sent, the task
	        	// stops after this response has been returned.
	        	if(conn.getHeaderField("Set-Cookie")!=null){
	        		newSessionId = conn.getHeaderField("Set-Cookie");
	        		Utils.sessionId = newSessionId;
	        		
	        		Log.d(TAG, LOG_PREFIX+"send() : get SessionId" +
	        				" in the header 'Set-Cookie' of the response");
	        	}
	        	conn.disconnect();
	        	
	        	if(newSessionId!=null && !newSessionId.equals(sessionId))
	        		setRunning(false);
	        }
        }
        

      } catch (Exception e) {
        Log.e(TAG, LOG_PREFIX+"Error : "+e.toString());
        return null;
      }
      return buffer.toString();
    }

    /**
	 * Prepare the connection to support https.
	 *
	 * @param url
	 * @return
	 * @throws Exception
	 */
    private HttpsURLConnection prepareConnection(final String url) throws Exception {
        Log.v(TAG, LOG_PREFIX+"prepareConnection");
        initSSLFactory();
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setSSLSocketFactory(posSSLSocketFactory);
		return conn;
	}

    /**
	 * Initialize the SSLSocketFactory for https connections
	 *
	 * @throws Exception
	 */
    @SuppressLint("TrulyRandom")
	private void initSSLFactory() throws Exception {
        // The factory is static and created once. It uses the default trust managers and is reused
        // by every task.
        if (posSSLSocketFactory==null){
          Log.v(TAG, LOG_PREFIX+"initSSLFactory");

          // Create SSLContext with the default trust managers
          SSLContext sslContext = SSLContext.getInstance("SSL");
          sslContext.init(null, null, new SecureRandom());

          // Create an ssl socket factory
          posSSLSocketFactory = sslContext.getSocketFactory();
        }
      }
    
    /**
     * Check that the message is consistent with the expected format.
     *
     * @param pMessage
     * @param pLength
     */
    private boolean verifyMessage(byte[] pMessage, int pLength) {
      // Accepted frames are a single ACK byte (6), or at least 4 bytes that start with STX or with
      // ACK followed by STX, and that have ETX in the next-to-last position. The last byte after
      // ETX is not checked. For example, ACK STX 'A' ETX x passes with pLength 5.
      if (pLength == 1) {
        if (pMessage[0] == Utils.ACK) {
          return true;
        } else {
          return false;
        }
      } else if (pLength < 4) {
        return false;
      }

      if (pMessage[0] == Utils.ACK) {
        if (pMessage[1] == Utils.STX) {
          //fall through
        } else {
          return false;
        }
      } else if (pMessage[0] == Utils.STX) {
        //fall through
      } else {
        return false;
      }

      if (pMessage[pLength - 2] == Utils.ETX) {
        //fall through
      } else {
        return false;
      }
      return true;
    }
    
    /**
     * Once the data is ready, this function is used to send a message directly to the POS
     */
    private boolean write(byte[] bytes, boolean isLog)
    {
      // Returns false without throwing when there is no socket or the write fails.
      boolean result = false;
      if (btSocket!=null){
        try {
          Log.v(TAG, LOG_PREFIX+"EPOS --> POS : "+StringUtils.byteToString(bytes));
          btSocket.getOutputStream().write(bytes);
          result = true;
        } catch (IOException e) {
        	Log.e(TAG, LOG_PREFIX+"Error while sending data to POS : "+e);
        }
      }
      return result;
    }
}
