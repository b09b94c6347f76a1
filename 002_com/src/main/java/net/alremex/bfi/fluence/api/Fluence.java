package net.alremex.bfi.fluence.api;

import android.content.Intent;
import android.os.Handler;

/**
 * Client of a POS link over Bluetooth and of an EPOS link to a payment host. Callers start or stop
 * each link and learn of every state change through Handler messages.
 */
public interface Fluence
{
    /* *********************************************************************
	 * Constants.
	 **********************************************************************/

    public static final int INFO_LEVEL = 0;
    /**
     * Event severity levels, passed as the level argument of an event; UNKNOWN marks a value that
     * is not set.
     */
    public static final int WARNING_LEVEL = 1;
    public static final int ERROR_LEVEL = 2;
    //
    public static final int UNKNOWN = -1;

    /**
     * Indicates the Fluence has been stopped. In the context of a POS event, it means that no
     * interaction with this POS is possible. In the context of an EPOS event, it means that no
     * external interaction with the API is not possible, except configuration.
     */
    public static final int DISABLED = 0;

    /**
     * Indicates that the Fluence is in the progress of being stopped. In the context of a POS event,
     * it means that no interaction with this POS is possible. In the context of an EPOS event, it means
     * that no external interaction with the API is not possible, except configuration.
     */
    public static final int DISCONNECTING = DISABLED + 1;

    /**
     * Indicates that the Fluence is connecting. In the context of a POS event, it
     * means that a POS (Terminal, ECR...) is connecting. In the context of an EPOS event, it
     * means that the API is undergoing negotiation process to create a communication with
     * the host (Payment processor possibly abstracted).
     */
    public static final int CONNECTING = DISCONNECTING + 1;

    /**
     * Indicates that the Fluence, although started, is not free of interactions with POS or EPOS.
     * In the context of a POS event, it means that a POS (Terminal, ECR...) is not connected. In
     * the context of an EPOS event, it means that the API is ready to interact with an
     * external payment processor.
     */
    public static final int NOT_CONNECTED = CONNECTING + 1;


    /**
     * Indicates that the Fluence, once completely connected, is now ready to interact
     * with POS and EPOS. In the context of a POS event, it means that the POS is successfully
     * connected. In the context of an EPOS event, it means that the API and external POS
     * (PMT, Terminal, ECR) has gone through a successful hand shake process and
     * both are now ready to interact.
     */
    public static final int CONNECTED = NOT_CONNECTED + 1;

    /* *********************************************************************
     * Keys
	 ********************************************************************/

    public static final int POS = 0x0001;
    /**
     * Domain keys for events. EPOS is 2, twice POS, so the two stay distinct bits and an event's
     * domain tells which status field it updates.
     */
    public static final int EPOS = POS * 2;


    /**
     * Reason strings passed with events and keys looked up in the localised message properties.
     * The values equal their names, so a listener can compare on either.
     */
    public static final String BLUETOOTH_NOT_ACTIVATED = "BLUETOOTH_NOT_ACTIVATED";
    public static final String NO_PAIRED_DEVICE_FOUND = "NO_PAIRED_DEVICE_FOUND";
    public static final String INVALID_DEVICE = "INVALID_DEVICE";


    /**
     * Reason strings for POS events; a failed connect and a dropped link both report
     * POS_CANNOT_CONNECT.
     */
    public static final String POS_CONNECTING = "POS_CONNECTING";
    public static final String POS_CONNECTED = "POS_CONNECTED";
    public static final String POS_CANNOT_CONNECT = "POS_CANNOT_CONNECT";
    public static final String POS_DISCONNECTING = "POS_DISCONNECTING";
    public static final String POS_DISCONNECTED = "POS_DISCONNECTED";

    public static final String EPOS_CONNECTING = "EPOS_CONNECTING";
    public static final String EPOS_CONNECTED = "EPOS_CONNECTED";
    public static final String EPOS_CANNOT_CONNECT = "EPOS_CANNOT_CONNECT";
    public static final String EPOS_DISCONNECTING = "EPOS_DISCONNECTING";
    public static final String EPOS_DISCONNECTED = "EPOS_DISCONNECTED";

    /**
     * Keys of the localised notification texts. BT texts go with POS events and IP texts with EPOS
     * events, with OK for CONNECTED and KO for any other status.
     */
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_TEXT_BT_KO = "NOTIFICATION_TEXT_BT_KO";
    public static final String NOTIFICATION_TEXT_BT_OK = "NOTIFICATION_TEXT_BT_OK";
    public static final String NOTIFICATION_TICKER_BT_KO = "NOTIFICATION_TICKER_BT_KO";
    public static final String NOTIFICATION_TICKER_BT_OK = "NOTIFICATION_TICKER_BT_OK";
    public static final String NOTIFICATION_TEXT_IP_KO = "NOTIFICATION_TEXT_IP_KO";
    public static final String NOTIFICATION_TEXT_IP_OK = "NOTIFICATION_TEXT_IP_OK";
    public static final String NOTIFICATION_TICKER_IP_KO = "NOTIFICATION_TICKER_IP_KO";
    public static final String NOTIFICATION_TICKER_IP_OK = "NOTIFICATION_TICKER_IP_OK";


    /* *********************************************************************
	 * Interface.
	 **********************************************************************/

	/**
	 * Ask for starting the POS client. The result is reported through events.
	 */
    public void startPOS();

    /**
     * Drops the POS link; listeners get DISCONNECTING, then DISABLED.
     */
    public void stopPOS();

    /**
     * Starts the EPOS exchange over the current POS socket, so the POS must be started first.
     */
    public void startEPOS();

    /**
     * Stops the EPOS exchange; only valid after startEPOS.
     */
    public void stopEPOS();

    /**
     * Turns system notifications on each status change on or off; they are off by default.
     */
    public void activateSystemNotification(boolean activateNotification);

    public boolean isSystemNotificationActivated();

    /**
     * Each listener receives every event as a Message with what 0 and the event as obj. Adding the
     * same Handler twice delivers each event twice.
     */
    public void addEventListener(Handler dest);

    public void removeEventListener(Handler dest);


    /**
     * To get the POS connection status
     */
    public int getPOSStatus();

    /**
     * To get the EPOS connection status
     */
    public int getEPOSStatus();


    /**
     * Processing of POS incoming BT events + notifications updating
     *
     * @param intent
     */
    public void processBTEvent(Intent intent);


    /**
     * Passes the id to the running EPOS task, so startEPOS must have been called first.
     */
    public void setSessionId(String sessionId);
}
