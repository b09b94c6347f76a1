/*
 * Implements the Fluence API by driving a Bluetooth link to a POS device through POSClient and an
 * EPOS session through a RequesterTask, and by tracking a connection status for each. startPOS
 * connects through POSClient and keeps the resulting socket; startEPOS later gives that socket to
 * a new RequesterTask, so the POS side should be up first. processBTEvent updates the same
 * posClient and btSocket from system Bluetooth broadcasts, and stopPOS clears both. Every status
 * change goes through fireEvent, which stores the status, posts a FluenceEvent to each registered
 * Handler, and then, if enabled, replaces the system notification for that domain.
 */
package net.alremex.bfi.fluence.api.impl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import net.alremex.bfi.fluence.api.Credentials;
import net.alremex.bfi.fluence.api.Fluence;
import net.alremex.bfi.fluence.api.FluenceEvent;
import net.alremex.bfi.fluence.api.utils.Utils;

public class FluenceImpl implements Fluence, EventManager
{

    private static final String TAG = "net.alremex.bfi.fluence.api";
    private static final String LOG_PREFIX = "FLUENCEIMPL:";

    /* *********************************************************************
     * Global Variables
     **********************************************************************/

    private int posStatus;
    /**
     * Both statuses start at 0, which equals Fluence.DISABLED, until fireEvent sets them.
     */
    private int eposStatus;

    private boolean notificationActivated;
    /**
     * The two counters give each posted notification a new id per domain; they start 10000 apart,
     * at Integer.MIN_VALUE and Integer.MIN_VALUE + 10000, so their ids do not collide until the
     * POS counter has issued 10000 ids.
     */
    private AtomicInteger posNotificationUIDGenerator;
    private AtomicInteger eposNotificationUIDGenerator;

    /**
     * Id of the last notification shown per domain, cancelled when the next one is posted; starts
     * at 0, so the first cancel in each domain targets id 0.
     */
    private int posPreviousNotificationId;
    private int eposPreviousNotificationId;

    /* *********************************************************************
	 * Internal.
	 **********************************************************************/
    private POSClient posClient;
    /**
     * Set by connectPOS and cleared by disconnectPOS or an ACL disconnect broadcast; startEPOS
     * passes whatever it holds at that moment, possibly null.
     */
    private BluetoothSocket btSocket;
    /**
     * Exists only after startEPOS; stopEPOS and setSessionId dereference it, so they need
     * startEPOS to have run first.
     */
    private RequesterTask requesterTask;
    /**
     * Receivers of FluenceEvent messages; a Handler added twice gets each event twice, and remove
     * drops one occurrence.
     */
    private List<Handler> handlerList;
    private Credentials credentials;
    private Activity parentActivity;
    /**
     * Supplies the notification title, ticker and text strings, looked up by the NOTIFICATION_*
     * key constants.
     */
    private Properties messages;



    /* *********************************************************************
	 * Internal.
	 **********************************************************************/

    /**
     * Contructor
     *
     * @param parentActivity
     */
    public FluenceImpl(Activity parentActivity, Credentials credentials, Properties messages)
    {
        Log.v(TAG, LOG_PREFIX + "Version 2.0.5");

        this.parentActivity = parentActivity;
        this.credentials = credentials;
        this.messages = messages;
        this.notificationActivated = false;
        this.posNotificationUIDGenerator = new AtomicInteger(Integer.MIN_VALUE);
        this.eposNotificationUIDGenerator = new AtomicInteger(-2147473648);
        // The POS client is built here so processBTEvent can read its device name before startPOS
        // is ever called.
        this.handlerList = new ArrayList<Handler>();

        // Initializing the POS connection
        this.posClient = new POSClient(this, credentials);


    }

	/* *********************************************************************
	 * methods
	 **********************************************************************/

    @Override
    public void startPOS()
    {
        Log.d(TAG, LOG_PREFIX + ":startPOS()");

        // Connecting POS
        connectPOS();
    }

    @Override
    public void stopPOS()
    {
        Log.d(TAG, LOG_PREFIX + ":stopPOS()");

        // Disconnect POS
        disconnectPOS();
    }

    @Override
    public void startEPOS()
    {
        Log.d(TAG, LOG_PREFIX + ":startEPOS()");

        // Connecting EPOS
        requesterTask = new RequesterTask(this, this.credentials, btSocket);
        // Each call creates and starts a new task; the previous task, if any, is no longer
        // referenced here, so stopEPOS and setSessionId only reach the latest one.
        requesterTask.execute();


    }

    @Override
    public void stopEPOS()
    {
        Log.v(TAG, LOG_PREFIX + ":stopEPOS()");

        // Disconnect EPOS
        requesterTask.setRunning(false);
    }

    @Override
    public void activateSystemNotification(boolean status)
    {
        // Affects only events fired after this call; notifications already shown stay until
        // cancelled or dismissed.
        this.notificationActivated = status;
    }

    @Override
    public boolean isSystemNotificationActivated()
    {
        return this.notificationActivated;
    }

    @Override
    public void addEventListener(Handler dest)
    {
        Log.v(TAG, LOG_PREFIX + "addEventListener()");
        // handlerList is a plain ArrayList, so adding or removing while fireEvent iterates it on
        // another thread is not guarded here.
        this.handlerList.add(dest);
    }

    @Override
    public void removeEventListener(Handler dest)
    {
        Log.v(TAG, LOG_PREFIX + "removeEventListener()");
        this.handlerList.remove(dest);
    }

    @Override
    public int getPOSStatus()
    {
        return this.posStatus;
    }

    @Override
    public int getEPOSStatus()
    {
        return this.eposStatus;
    }

    @Override
    public void fireEvent(int domain, int status, String reason, int level)
    {
        Log.v(TAG, LOG_PREFIX + "fireEvent(): [" + domain + ", " + status + ", " + reason + "]");

        // A domain other than POS or EPOS leaves both statuses unchanged but is still broadcast to
        // the handlers and passed to sendNotification.
        switch (domain)
        {
            case Fluence.POS:
                this.posStatus = status;
                break;
            case Fluence.EPOS:
                this.eposStatus = status;
                break;
        }

        FluenceEvent event = new FluenceEvent(domain, status, reason, level);


        for (Handler handler : handlerList)
        {
            Log.v(TAG, LOG_PREFIX + "fireEvent(): to " + handler);

            try
            {
                // Message what is 0 and obj is the event; a failure for one handler is logged and
                // the loop continues with the rest.
                handler.obtainMessage(0, event).sendToTarget();
            }
            catch (Exception e)
            {
                Log.w(TAG, LOG_PREFIX + "Cannot send event [" + e + "]");
            }

        }

        // notification handling
        if (notificationActivated)
        {
            // Runs after all handlers are messaged, so listeners are told about a change before
            // the notification appears.
            sendNotification(domain, status);
        }
    }

    @Override
    public void processBTEvent(Intent intent)
    {
        // Any exception, such as posClient being null after stopPOS or a device with no name, is
        // logged and the broadcast is dropped without an event.
        try
        {
            // Get the associated POS device
            String posName = posClient.getDeviceName();


            BluetoothDevice device = intent.
                    getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


            // Broadcasts for devices whose name differs from the POS device name are ignored, so
            // other Bluetooth devices cannot change the POS status.
            if (device.getName().equals(posName))
            {

                String action = intent.getAction();

                // When BT connection is established
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
                {
                    Log.d(TAG, LOG_PREFIX + "BroadcastReceiver:onReceive()" +
                            ": Device : " + posName + " connected");

                    posClient.setConnected(true);

                    // The level argument -1 matches Fluence.UNKNOWN, as in every event this class
                    // fires.
                    fireEvent(Fluence.POS, Fluence.CONNECTED, POS_CONNECTED, -1);
                }

                // When BT connection is broken
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                {
                    Log.d(TAG, LOG_PREFIX + "BroadcastReceiver:onReceive()" +
                            ": Device : " + posName + " disconnected");
                    posClient.setConnected(false);
                    // Dropping the socket makes the next connectPOS open a new one instead of
                    // reporting the old link as connected.
                    btSocket = null;

                    fireEvent(Fluence.POS, Fluence.NOT_CONNECTED, POS_CANNOT_CONNECT, -1);
                }
            }
        }
        catch (Exception e)
        {
            Log.v(TAG, LOG_PREFIX + "processBTEvent(): Cannot process BT event [" + e + "]");
        }
    }

    /* *********************************************************************
	 * Internal methods.
	 **********************************************************************/


    /**
     * Executed when a client asks for starting POS.
     *
     */
    private void connectPOS()
    {
        Log.d(TAG, LOG_PREFIX + ":connectPOS()");

        // After stopPOS cleared the client, a new one is built here so start and stop can
        // alternate.
        if (posClient == null)
        {
            posClient = new POSClient(this, this.credentials);
        }

        // An existing socket that still reports a connection counts as connected; listeners are
        // told CONNECTED again.
        if (btSocket != null && btSocket.isConnected())
        {
            fireEvent(Fluence.POS, Fluence.CONNECTED, POS_CONNECTED, -1);
            Log.w(TAG, LOG_PREFIX + ":connectPOS(): POS was already connected !");
        }
        else
        {
            // CONNECTING is announced before the blocking connect attempt, so listeners see
            // CONNECTING followed by CONNECTED or NOT_CONNECTED.
            fireEvent(Fluence.POS, Fluence.CONNECTING, POS_CONNECTING, -1);

            try
            {
                Log.w(TAG, LOG_PREFIX + "-----------------------------------------------------------------------");
                btSocket = posClient.btConnect();
                Log.d(TAG, LOG_PREFIX + "connectPOS():btSocket = " + btSocket);
                Log.d(TAG, LOG_PREFIX + "connectPOS():btSocket is connected= " + btSocket.isConnected());
                Log.w(TAG, LOG_PREFIX + "-----------------------------------------------------------------------");
                if (btSocket != null)
                {
                    Log.d(TAG, LOG_PREFIX + "connectPOS():btSocket outputStream = " + btSocket.getOutputStream());
                    Log.d(TAG, LOG_PREFIX + "connectPOS():btSocket outputStream = " + btSocket.getInputStream());
                    fireEvent(Fluence.POS, Fluence.CONNECTED, POS_CONNECTED, -1);
                }
                else
                {
                    Log.e(TAG, LOG_PREFIX + "connectPOS():Error : btSocket is null");
                    fireEvent(Fluence.POS, Fluence.NOT_CONNECTED, POS_CANNOT_CONNECT, -1);
                }

            }
            catch (Exception ex)
            {
                Log.e(TAG, LOG_PREFIX + "connectPOS():Error :" + ex);
                // Any exception thrown by the connect attempt or the logging calls ends in
                // NOT_CONNECTED with POS_CANNOT_CONNECT.
                fireEvent(Fluence.POS, Fluence.NOT_CONNECTED, POS_CANNOT_CONNECT, -1);
            }

        }
    }


    /**
     * Executed when a client asks for stopping POS.
     *
     */
    private void disconnectPOS()
    {
        Log.d(TAG, LOG_PREFIX + "disconnect()");

        // DISCONNECTING is reported even when no client exists, so every stopPOS yields
        // DISCONNECTING then DISABLED.
        fireEvent(Fluence.POS, Fluence.DISCONNECTING, POS_DISCONNECTING, -1);

        // posClient is cleared below, so a second stopPOS finds none; connectPOS makes a new
        // client.
        if (posClient != null) {
            posClient.btDisconnect();
        }

        btSocket = null;
        posClient = null;

        fireEvent(Fluence.POS, Fluence.DISABLED, POS_DISCONNECTED, -1);
    }

    /**
     * @param domain
     * @param status
     */
    private void sendNotification(int domain, int status)
    {
        Log.v(TAG, LOG_PREFIX + "sendNotification()");

        Intent resultIntent = new Intent();

        // The empty Intent with request code 0 and no flags only gives the notification a content
        // intent; it names no target activity.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(parentActivity, 0, resultIntent, 0);

        Notification.Builder mBuilder = new Notification.Builder(parentActivity);

        // A key missing from the messages properties yields null, and the builder gets null for
        // that field.
        mBuilder.setContentTitle(this.messages.getProperty(NOTIFICATION_TITLE));

        // "default"
        int notifId = 1;

        // A domain other than POS or EPOS keeps id 1 and sets no ticker or text. Within a domain
        // any status except CONNECTED, including CONNECTING and DISCONNECTING, uses the KO
        // strings.
        switch (domain)
        {
            case Fluence.POS:

                switch (status)
                {
                    case Fluence.CONNECTED:
                        mBuilder.setTicker(this.messages.getProperty(NOTIFICATION_TICKER_BT_OK));
                        mBuilder.setContentText(this.messages.getProperty(NOTIFICATION_TEXT_BT_OK));
                        break;
                    default:
                        mBuilder.setTicker(this.messages.getProperty(NOTIFICATION_TICKER_BT_KO));
                        mBuilder.setContentText(this.messages.getProperty(NOTIFICATION_TEXT_BT_KO));
                        break;
                }

                notifId = posNotificationUIDGenerator.getAndIncrement();

                break;

            case Fluence.EPOS:

                switch (status)
                {
                    case Fluence.CONNECTED:
                        mBuilder.setTicker(this.messages.getProperty(NOTIFICATION_TICKER_IP_OK));
                        mBuilder.setContentText(this.messages.getProperty(NOTIFICATION_TEXT_IP_OK));
                        break;
                    default:
                        mBuilder.setTicker(this.messages.getProperty(NOTIFICATION_TICKER_IP_KO));
                        mBuilder.setContentText(this.messages.getProperty(NOTIFICATION_TEXT_IP_KO));
                        break;
                }

                notifId = eposNotificationUIDGenerator.getAndIncrement();

                break;
        }

        mBuilder.setContentIntent(pendingIntent);

        // Set as an auto expire notification
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) parentActivity.
                        getSystemService(Context.NOTIFICATION_SERVICE);
        // The new notification is posted before the previous one is cancelled, so at most one
        // notification per domain stays visible. Example: the first POS event posts id
        // Integer.MIN_VALUE and cancels id 0; the second posts Integer.MIN_VALUE + 1 and cancels
        // Integer.MIN_VALUE.
        mNotificationManager.notify(notifId, mBuilder.build());

        switch (domain)
        {
            case Fluence.POS:
                mNotificationManager.cancel(posPreviousNotificationId);
                posPreviousNotificationId = notifId;
                break;
            case Fluence.EPOS:
                mNotificationManager.cancel(eposPreviousNotificationId);
                eposPreviousNotificationId = notifId;
                break;
        }
    }

    /**
     * Accepts a frame read from the POS: a lone ACK or NAK byte, or a body that starts with STX
     * (optionally after one leading ACK), then has ETX one byte before its end after trailing ACKs
     * are removed. It reads buffer[numBytes - 1], so numBytes must be at least 1.
     */
    private boolean verifyMessage(byte[] buffer, int numBytes)
    {
        // Single ACK (6)
        if ((numBytes == 1) && (buffer[0] == Utils.ACK))
        {
            return true;
        }
        // Single NAK (21)
        if ((numBytes == 1) && (buffer[0] == 21))
        {
            return true;
        }

        // Example: bytes STX, a, ETX, b, ACK with numBytes 5 trim to 4, index 2 holds ETX, so the
        // frame is accepted; the byte after ETX is not checked.
        int effectiveNumBytes = numBytes;

        // Skip trailing ACK bytes
        while (buffer[effectiveNumBytes - 1] == Utils.ACK)
        {
            effectiveNumBytes--;
        }

        // Fewer than three bytes cannot hold a start byte, an ETX and the byte after it, so such
        // frames are rejected.
        if (effectiveNumBytes < 3)
        {
            return false;
        }

        // Verify STX.
        if (buffer[0] == Utils.ACK)
        {
            if (buffer[1] != Utils.STX)
            {
                return false;
            }
        }
        else if (buffer[0] != Utils.STX)
        {
            return false;
        }

        // Verify ETX.
        if (buffer[effectiveNumBytes - 2] != Utils.ETX)
        {
            return false;
        }

        return true;
    }

    /**
     * @param sessionId string
     */
    public void setSessionId(String sessionId)
    {
        // Forwards to the current RequesterTask, so it needs startEPOS to have been called first.
        this.requesterTask.setSessionId(sessionId);
    }
}
