package net.alremex.bfi.fluence.api;

import android.content.Intent;
import android.os.Handler;

/**
 * This interface defines the Fluence SDK services.
 */
public interface Fluence {

	////////////////////////////////////////////////////
	//     SDK CONSTANTS 
	////////////////////////////////////////////////////
		
	/** Define POS update engine */  
	public final static int POS = 1;
	/** Define ePOS update engine */
	public final static int EPOS = 2;
	
	
	/** Define Info Level Message */  	
	public final static int INFO_LEVEL = 0;	 
	/** Define Warning Level Message */ 
	public final static int WARNING_LEVEL = 1; 
	/** Define Error Level Message */ 
	public final static int ERROR_LEVEL = 2; 
	
	/** Constant for unknown POS Status */
	public final static int UNKNOWN = -1; 
	/** Constant for POS DISABLED Status */
	public final static int DISABLED = 0; 
	/** Constant for POS DISCONNECTING Status */
	public final static int DISCONNECTING = 1;
	/** Constant for POS CONNECTING Status */
	public final static int CONNECTING = 2;
	/** Constant for POS NOT_CONNECTED Status */
	public final static int NOT_CONNECTED = 3;
	/** Constant for POS CONNECTED Status */
	public final static int CONNECTED = 4;
	
	
	/** Constant type : Bluetooth is not activated */
	public final static String BLUETOOTH_NOT_ACTIVATED = "BLUETOOTH_NOT_ACTIVATED";
	/** Constant type : No paired device found */
	public final static String NO_PAIRED_DEVICE_FOUND = "NO_PAIRED_DEVICE_FOUND";
	/** Constant type : Invalid device */
	public final static String INVALID_DEVICE = "INVALID_DEVICE";

	/** Constant type : POS is connecting */
	public final static String POS_CONNECTING = "POS_CONNECTING";
	/** Constant type : POS is connected */
	public final static String POS_CONNECTED = "POS_CONNECTED";
	/** Constant type : POS cannot connect */
	public final static String POS_CANNOT_CONNECT = "POS_CANNOT_CONNECT";
	/** Constant type : POS is disconnecting */
	public final static String POS_DISCONNECTING = "POS_DISCONNECTING";
	/** Constant type : POS is disconnected */
	public final static String POS_DISCONNECTED = "POS_DISCONNECTED";

	/** Constant type : ePOS is connecting */
	public final static String EPOS_CONNECTING = "EPOS_CONNECTING";
	/** Constant type : ePOS is connected */
	public final static String EPOS_CONNECTED = "EPOS_CONNECTED";
	/** Constant type : ePOS cannot connect */
	public final static String EPOS_CANNOT_CONNECT = "EPOS_CANNOT_CONNECT";
	/** Constant type : ePOS is disconnecting */
	public final static String EPOS_DISCONNECTING = "EPOS_DISCONNECTING";
	/** Constant type : ePOS is disconnected */
	public final static String EPOS_DISCONNECTED = "EPOS_DISCONNECTED";
	/** Constant type : ePOS disconnected because of terminal */
	public final static String EPOS_DISCONNECTING_BECAUSE_OF_TERMINAL = "EPOS_DISCONNECTING_BECAUSE_OF_TERMINAL";

	/** Constant type : POS disconnecting because of technical incident */
	public final static String POS_DISCONNECTING_DL_TECHNICAL_INCIDENT = "POS_DISCONNECTING_DL_TECHNICAL_INCIDENT";

	
	
	
	
	
	
	
	/** Constant for Fluence Service notification Title */
	public final static String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	/** Constant for Fluence NOTIFICATION TEXT key in conf property file*/
	public final static String NOTIFICATION_TEXT_BT_KO = "NOTIFICATION_TEXT_BT_KO";
	/** Constant for Fluence NOTIFICATION TEXT key in conf property file*/
	public final static String NOTIFICATION_TEXT_BT_OK = "NOTIFICATION_TEXT_BT_OK";
	/** Constant for Fluence NOTIFICATION TICKER key in conf property file*/
	public final static String NOTIFICATION_TICKER_BT_KO = "NOTIFICATION_TICKER_BT_KO";
	/** Constant for Fluence NOTIFICATION TICKER key in conf property file*/
	public final static String NOTIFICATION_TICKER_BT_OK = "NOTIFICATION_TICKER_BT_OK";
	/** Constant for Fluence NOTIFICATION TEXT key in conf property file*/
	public final static String NOTIFICATION_TEXT_IP_KO = "NOTIFICATION_TEXT_IP_KO";
	/** Constant for Fluence NOTIFICATION TEXT key in conf property file*/
	public final static String NOTIFICATION_TEXT_IP_OK = "NOTIFICATION_TEXT_IP_OK";
	/** Constant for Fluence NOTIFICATION TICKER key in conf property file*/
	public final static String NOTIFICATION_TICKER_IP_KO = "NOTIFICATION_TICKER_IP_KO";
	/** Constant for Fluence NOTIFICATION TICKER key in conf property file*/
	public final static String NOTIFICATION_TICKER_IP_OK = "NOTIFICATION_TICKER_IP_OK";
	
	/**
	 * This method starts the POS
	 */
	public boolean startPOS();
	
	/**
	 * This method stops the POS
	 */
	public void stopPOS();
	
	/**
	 * This method starts the ePOS
	 */
	public void startEPOS();
	
	/**
	 * This method stops the ePOS
	 */
	public void stopEPOS();

	/**
	 * This method starts POS and/or ePOS update
	 */
	public void startPOSUpdate(int posEngineId);
	
	/**
	 * This method stops POS and/or ePOS update
	 */
	public void stopPOSUpdate() ;
	
	/**
	 * This method activates or deactivates the system notification
	 */
	public void activateSystemNotification(boolean activateNotification);
	
	/**
	 * This method returns true if the system notification activation is done
	 */
	public boolean isSystemNotificationActivated();
		
	/**
	 * This method adds a listener
	 */
	public void addEventListener(Handler listener);
	
	/**
	 * This method removes a listener
	 */
	public void removeEventListener(Handler listener);
	
	/**
	 * This method gets POS Status
	 */
	public int getPOSStatus();

	/**
	 * This method gets ePOS Status
	 */
	public int getEPOSStatus();
	
	/**
	 * This method manages bluetooth events ( @param btIntent expected )
	 */
	public void processBTEvent(Intent btIntent);	
	
	/**
	 * This method sets session Id
	 */	
	public void setSessionId(String sessionId);
	
	/**
	 * This method gets session Id
	 */	
	public String getSessionId();
}
