/*
 * Connects to a payment terminal over Bluetooth, then runs a background requester task on that
 * socket, and reports each status change to registered handlers and, if enabled, as system
 * notifications. The POS link (domain 1) must be connected or connecting before EPOS (domain 2)
 * can start. The downloadAction flag set by startPOSUpdate decides whether startEPOS launches a
 * download task or an ordinary requester task, and stopEPOS reads the same flag to know which one
 * to stop. In this file, posStatus and eposStatus are written only by fireEvent, which the spawned
 * tasks also call back into. A Bluetooth disconnect broadcast passed to processBTEvent tears the
 * whole chain down.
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

/**
 * Implements both the public API and EventManager; the tasks it creates receive this instance and
 * report their status back through fireEvent.
 */
public class FluenceImpl implements Fluence, EventManager {

	private static final String TAG = "net.alremex.bfi.fluence.api";
	private static final String LOG_PREFIX = "FLUENCEIMPL:";

	private Activity parentActivity;
	private POSClient posClient;
	private Credentials credentials;
	private BluetoothSocket btSocket;
	/**
	 * Block count handed to RequesterDownloadTask; set by startPOSUpdate and reset to 0 by
	 * stopPOSUpdate.
	 */
	private int nbBlockDL;
	/**
	 * Set to true only by startPOSUpdate; cleared when that update fails to connect or when
	 * stopEPOS stops an existing download task.
	 */
	private boolean downloadAction;
	/**
	 * Both statuses stay at the int default 0 until the first fireEvent for their domain.
	 */
	private int posStatus;
	private int eposStatus;
	private List<Handler> handlerList;
	private boolean notificationActivated;
	/**
	 * Each notification takes a fresh id from its domain's counter, and EPOS ids start 10000 above
	 * POS ids.
	 */
	private AtomicInteger posNotificationUIDGenerator;
	private AtomicInteger eposNotificationUIDGenerator;
	/**
	 * Ids still start at 0, so the first notification in each domain cancels id 0.
	 */
	private int posPreviousNotificationId;
	private int eposPreviousNotificationId;
	/**
	 * Supplies the notification title, ticker and text under fixed keys, so all of those keys must
	 * be present.
	 */
	private Properties messages;
	private RequesterTask requesterTask;
	private RequesterDownloadTask requesterDownloadTask;
	
	public FluenceImpl(Activity newParentActivity,
			Credentials newCredentials, Properties newMessages) {
		Log.v(TAG, LOG_PREFIX + "Version 2.0.5");
		parentActivity = newParentActivity;
		credentials = newCredentials;
		messages = newMessages;
		notificationActivated = false;
		downloadAction = false;
		nbBlockDL = 0;
		posNotificationUIDGenerator = new AtomicInteger(Integer.MIN_VALUE);
		// EPOS notification ids start in a separate range from the POS ones
		eposNotificationUIDGenerator = new AtomicInteger(Integer.MIN_VALUE + 10000);
		handlerList = new ArrayList<Handler>();
		// Created eagerly here; disconnectPOS sets it to null and connectPOS builds a new one.
		posClient = new POSClient(this,newCredentials);
	}

	//************* Start and stop METHODS **********************************************

	@Override
	public boolean startPOS() {
		Log.v(TAG, LOG_PREFIX + ":startPOS()");
		boolean connected = false;
		// Up to three connectPOS attempts, stopping at the first success; each failed attempt
		// sends POS_CONNECTING and then POS_CANNOT_CONNECT to listeners.
		int maxAttempt = 3;
		for (int i = 0; i < maxAttempt; i++) {
			Log.d(TAG, LOG_PREFIX + ":startPOS(): attempt : " + i);
			connected = connectPOS();
			if (connected) {
				break;
			}
		}
		return connected;
	}

	@Override
	public void stopPOS() {
		Log.v(TAG, LOG_PREFIX + ":stopPOS()");
		// The EPOS task is told to stop before the socket it was given is disconnected.
		if (getEPOSStatus() == Fluence.CONNECTED || getEPOSStatus() == Fluence.CONNECTING) {
			stopEPOS();
		}
		disconnectPOS();
	}

	@Override
	public void startEPOS(){
		// CONNECTING also counts, so EPOS can start while the POS status is still in progress.
		if (getPOSStatus() == Fluence.CONNECTED || getPOSStatus() == Fluence.CONNECTING) {
			Log.v(TAG, LOG_PREFIX + "startEPOS()");
			if (downloadAction) {
				Log.d(TAG, LOG_PREFIX + "startEPOS() : launch requesterDownloadTask");
				requesterDownloadTask = new RequesterDownloadTask(this, credentials, btSocket, nbBlockDL);
				requesterDownloadTask.execute();
				// Two waits block the calling thread: first up to 10 × 100 ms (about 1 s) for the
				// task to report running, then up to 100 × 50 ms (about 5 s) for it to fire EPOS
				// CONNECTED. The second wait ends early if the task stops running.
				int i = 0;
				while(!requesterDownloadTask.isRunning() && i<10){
					Log.d(TAG, LOG_PREFIX + "startEPOS() : Waiting period 1, attempt : " + i);
					i++;
					try {
						Thread.sleep(100) ;
					} catch(Exception e) {
						
					} 	
				}
				i = 0;
				while(requesterDownloadTask.isRunning() && getEPOSStatus() != Fluence.CONNECTED && i<100){
					Log.d(TAG, LOG_PREFIX + "startEPOS() : waiting period 2, attempt : " + i);
					i++;
					try {
						Thread.sleep(50) ;
					} catch(Exception e) {
						
					} 
				}
				// If the task never reached CONNECTED, it is asked to stop; because a download
				// task now exists, stopEPOS also clears downloadAction.
				if(getEPOSStatus() != Fluence.CONNECTED) {
					stopEPOS();
				}
				
					
			}
			else {
				Log.d(TAG, LOG_PREFIX + "startEPOS() : launch requesterTask : " + requesterTask);
				// A new task is built on every call and replaces the reference, so the log line
				// above shows the previous task.
				requesterTask = new RequesterTask(this, credentials, btSocket);
				requesterTask.execute();
				int i = 0;
				while(!requesterTask.isRunning() && i<10){
					Log.d(TAG, LOG_PREFIX + "startEPOS() : Waiting period 1, attempt : " + i);
					i++;
					try {
						Thread.sleep(100) ;
					} catch(Exception e) {
						
					} 	
				}
				i = 0;	
				while(requesterTask.isRunning() && getEPOSStatus() != Fluence.CONNECTED && i<100){
					Log.d(TAG, LOG_PREFIX + "startEPOS() : waiting period 2, attempt : " + i);
					i++;
					try {
						Thread.sleep(50) ;
					} catch(Exception e) {
						
					} 
				}
				if(getEPOSStatus() != Fluence.CONNECTED) {
					stopEPOS();
				}
					
			}
		} else {
			Log.v(TAG, LOG_PREFIX + "No startEPOS because the POS isn't connected");
			// stopEPOS runs even when the POS is down, so a task left from an earlier session is
			// still asked to stop.
			stopEPOS();
		}
	}

	@Override
	public void stopEPOS() {
		Log.v(TAG, LOG_PREFIX + "stopEPOS()");
		// Which task gets stopped depends on downloadAction, so this flag must still hold the
		// value it had when startEPOS ran. Here it is cleared only once a download task exists.
		if (downloadAction) {
			if (requesterDownloadTask != null) {
				Log.d(TAG, LOG_PREFIX + "stopEPOS() : stop requesterDownloadTask");
				if(requesterDownloadTask.isRunning()) {
					// Stopping only sets the running flag to false; the task itself must notice
					// the change and end.
					requesterDownloadTask.setRunning(false);
				}
				downloadAction = false;
			}
		} else {
			Log.d(TAG, LOG_PREFIX + "stopEPOS() : requesterTask : " + requesterTask);
			if (requesterTask != null) {
				Log.d(TAG, LOG_PREFIX + "stopEPOS() : stop requesterTask");
				if(requesterTask.isRunning()) {
					requesterTask.setRunning(false);
				}	
			}else{
				requesterTask = new RequesterTask(this, credentials, btSocket);
				if(requesterTask.isRunning()) {
					requesterTask.setRunning(false);
				}
			}	
		}
		
		
	}
	
	@Override
	public void startPOSUpdate(int nbBlocks) {
		// The flag is set before startPOS so that startEPOS picks the download task; it is reset
		// on failure so later startEPOS calls use the ordinary task.
		downloadAction = true;
		nbBlockDL = nbBlocks;
		if (startPOS()) {
			startEPOS();
		} else {
			downloadAction = false;
		}
	}

	@Override
	public void stopPOSUpdate() {
		nbBlockDL = 0;
		// stopPOS calls stopEPOS again only if the EPOS status is still CONNECTED or CONNECTING.
		stopEPOS();
		stopPOS();
	}

	//****************Events Methods
	@Override
	public void activateSystemNotification(boolean status) {
		notificationActivated = status;
	}

	@Override
	public boolean isSystemNotificationActivated() {
		return notificationActivated;
	}

	@Override
	public void addEventListener(Handler handler) {
		Log.v(TAG, LOG_PREFIX + "addEventListener()");
		// Duplicates are kept, so a handler added twice receives each event twice, and
		// ArrayList.remove drops only one occurrence.
		handlerList.add(handler);
	}

	@Override
	public void removeEventListener(Handler handler) {
		Log.v(TAG, LOG_PREFIX + "removeEventListener()");
		handlerList.remove(handler);
	}

	@Override
	public int getPOSStatus() {
		return posStatus;
	}

	@Override
	public int getEPOSStatus() {
		return eposStatus;
	}

	
	
	// *****************************METHODS Connection/Disconnection
	private boolean connectPOS() {
		boolean connected = false;
		Log.v(TAG, LOG_PREFIX + ":connectPOS()");
		if (posClient == null) {
			posClient = new POSClient(this,credentials);
		}
		// A non-null socket counts as connected without any check; CONNECTED is fired again so
		// listeners learn the current status.
		if (btSocket != null) {
			fireEvent(1, Fluence.CONNECTED, "POS_CONNECTED", -1); // to send back the status
			Log.w(TAG, LOG_PREFIX + ":connectPOS(): POS was already connected !");
			connected = true;
		} else {
			fireEvent(1, Fluence.CONNECTING, "POS_CONNECTING", -1);
			try {
				Log.w(TAG, LOG_PREFIX	+ "-----------------------------------------------------------------------");
				Log.v(TAG, LOG_PREFIX + ":connectPOS(): btSocket == null, init of btSocket");
				// btConnect can return null or throw; both paths fire NOT_CONNECTED with
				// POS_CANNOT_CONNECT.
				btSocket = posClient.btConnect();
				Log.w(TAG, LOG_PREFIX + "-----------------------------------------------------------------------");
		
				if (btSocket != null) {
					Log.v(TAG, LOG_PREFIX + "connectPOS():btSocket = " + btSocket);
					Log.v(TAG, LOG_PREFIX + "connectPOS():btSocket is connected= " + btSocket.isConnected());
					Log.v(TAG, LOG_PREFIX + "connectPOS():btSocket outputStream = " + (btSocket.getOutputStream()));
					Log.v(TAG, LOG_PREFIX + "connectPOS():btSocket outputStream = "+ (btSocket.getInputStream()));
					fireEvent(1, Fluence.CONNECTED, "POS_CONNECTED", -1);
					connected = true;
				} else {
					Log.e(TAG, LOG_PREFIX + "connectPOS():Error : btSocket is null");
					fireEvent(1, Fluence.NOT_CONNECTED, "POS_CANNOT_CONNECT", -1);
					connected = false;
				}
			} catch (Exception e1) {
				Log.e(TAG, LOG_PREFIX + "connectPOS():Error :" + e1);
				fireEvent(1, Fluence.NOT_CONNECTED, "POS_CANNOT_CONNECT", -1);
				return false;
			}
		}
		return connected;
	}

	private void disconnectPOS() {
		Log.v(TAG, LOG_PREFIX + "disconnect()");
		// The final status is DISABLED, not NOT_CONNECTED, which lets listeners tell a requested
		// stop from a failed connect.
		fireEvent(1, Fluence.DISCONNECTING, "POS_DISCONNECTING", -1);
		if (posClient != null) {
			posClient.btDisconnect();
		}
		// Clearing both fields makes the next connectPOS build a new client and open a new socket.
		btSocket = null;
		posClient = null;
		fireEvent(1, Fluence.DISABLED, "POS_DISCONNECTED", -1);
	}

	// ****************METHODS Event/Notification

	@Override
	public void fireEvent(int domain, int status, String event, int severity) {
		Log.v(TAG, LOG_PREFIX + "fireEvent(): [" + domain + ", " + status + ", " + event + "]");
		// Domain 1 updates the POS status and domain 2 the EPOS status; for example, fireEvent(2,
		// CONNECTED, …) ends the second wait in startEPOS. Events for any other domain still reach
		// handlers but change no status.
		switch (domain) {
		case 1:
			posStatus = status;
			break;
		case 2:
			eposStatus = status;
			break;
		}
		FluenceEvent fluenceEvent = new FluenceEvent(domain, status, event,	severity);
		for (Handler handler : handlerList) {
			Log.v(TAG, LOG_PREFIX + "fireEvent(): to " + handler);
			try {
				// Message what is 0 and obj is the FluenceEvent; a failure on one handler is
				// logged and does not stop delivery to the rest.
				handler.obtainMessage(0, fluenceEvent).sendToTarget();
			} catch (Exception e) {
				Log.w(TAG, LOG_PREFIX + "Cannot send event [" + e + "]");
			}
		}
		if (notificationActivated) {
			// Every event triggers a notification, whatever its status; for a domain other than 1
			// or 2 the notification has id 1 and only a title.
			sendNotification(domain, status);
		}
	}


	@Override
	public void processBTEvent(Intent intent) {
		Log.d(TAG, LOG_PREFIX + "processBTEvent(): intent '" + intent + "'");
		// Events are ignored unless the POS is connected; an intent with no device extra throws
		// inside the try and is only logged.
		if (intent != null && getPOSStatus() == Fluence.CONNECTED) {
			try {
				Log.d(TAG, LOG_PREFIX + "processBTEvent(): start");
				String posName = posClient.getDeviceName();
				Log.d(TAG, LOG_PREFIX + "processBTEvent(): posName '" + posName + "'");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d(TAG, LOG_PREFIX + "processBTEvent(): device '" + device.getName() + "'");
				// Broadcasts from other devices are filtered out by comparing device names with
				// the paired terminal's name.
				if (!device.getName().equals(posName)) {
					return;
				}
				String aclDisconnected1 = "android.bluetooth.device.action.ACL_DISCONNECTED";
				String aclDisconnected2 = "android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED";
				String aclDisconnectedRequested1 = "android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED";
				String aclDisconnectedRequested2 = "android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED";
				// The action is compared, ignoring case, against four strings, so either spelling
				// of either disconnect action triggers the teardown.
				if (intent.getAction().equalsIgnoreCase(aclDisconnected1)
						|| intent.getAction().equalsIgnoreCase(aclDisconnected2)
						|| intent.getAction().equalsIgnoreCase(aclDisconnectedRequested1)
						|| intent.getAction().equalsIgnoreCase(aclDisconnectedRequested2)) {
					Log.w(TAG, LOG_PREFIX + "The mobile lost the Bluetooth connection with the terminal payment");
					Log.v(TAG,	LOG_PREFIX	+ "BroadcastReceiver:onReceive(): Device : " + posName	+ " disconnected");
					
					// During a download, stopPOSUpdate also resets the block count before it stops
					// EPOS and POS.
					if(downloadAction){
						stopPOSUpdate();
					}else{
						stopPOS();
					}
				}
			} catch (Exception e) {
				Log.w(TAG, LOG_PREFIX + "processBTEvent(): Cannot process BT event [" + e + "]");
			}
		}
	}

	private void sendNotification(int domain, int status) {
		Log.v(TAG, LOG_PREFIX + "sendNotification()");
		Intent intent = new Intent();
		int notificationID = 1;
		PendingIntent pIntent = PendingIntent.getActivity(parentActivity, 0, intent, 0);
		Notification.Builder notificationBuilder = new Notification.Builder(parentActivity);
		notificationBuilder.setContentTitle(messages.getProperty("NOTIFICATION_TITLE"));
		switch (domain) {
		case 1:
			if (status == Fluence.CONNECTED) {
				notificationBuilder.setTicker(messages.getProperty("NOTIFICATION_TICKER_BT_OK"));
				notificationBuilder.setContentText(messages.getProperty("NOTIFICATION_TEXT_BT_OK"));
			} else {
				notificationBuilder.setTicker(messages.getProperty("NOTIFICATION_TICKER_BT_KO"));
				notificationBuilder.setContentText(messages.getProperty("NOTIFICATION_TEXT_BT_KO"));
			}
			// getAndIncrement gives each notification a new id, so a new one replaces the old one
			// rather than updating it.
			notificationID = posNotificationUIDGenerator.getAndIncrement();
			break;
		case 2:
			if (status == Fluence.CONNECTED) {
				notificationBuilder.setTicker(messages
						.getProperty("NOTIFICATION_TICKER_IP_OK"));
				notificationBuilder.setContentText(messages
						.getProperty("NOTIFICATION_TEXT_IP_OK"));
			} else {
				notificationBuilder.setTicker(messages
						.getProperty("NOTIFICATION_TICKER_IP_KO"));
				notificationBuilder.setContentText(messages
						.getProperty("NOTIFICATION_TEXT_IP_KO"));
			}
			notificationID = eposNotificationUIDGenerator.getAndIncrement();
			break;
		}
		notificationBuilder.setContentIntent(pIntent);
		notificationBuilder.setAutoCancel(true);
		NotificationManager notificationManager = (NotificationManager) parentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationID, notificationBuilder.build());
		switch (domain) {
		case 1:
			// Once the new notification is posted, the domain's previous one is cancelled, so only
			// the latest stays visible for each domain.
			notificationManager.cancel(posPreviousNotificationId);
			posPreviousNotificationId = notificationID;
			break;
		case 2:
			notificationManager.cancel(eposPreviousNotificationId);
			eposPreviousNotificationId = notificationID;
			break;
		}
	}

	// ******************BT message verification

	private boolean verifyMessage(byte[] message, int size) {
		// Accepts a lone ACK byte, or a frame that, after trailing ACKs are removed, has at least
		// 3 bytes, begins with STX (optionally after one ACK) and has ETX in the second-to-last
		// place. Example: [STX, a, ETX, b, ACK, ACK] with size 6 shrinks to 4, message[2] is ETX,
		// so the result is true.
		int newsize = size;
		// a single ACK byte is accepted
		if (newsize == 1 && message[0] == Utils.ACK) {
			return true;
		}
		// a single NAK byte is accepted as well
		if (newsize == 1 && message[0] == 21) {
			return true;
		}
		// strip trailing ACK bytes
		while (newsize > 0 && message[newsize - 1] == Utils.ACK) {
			newsize--;
		}

		if (newsize < 3) {
			return false;
		}
		if (message[0] == Utils.ACK) {
			if (message[1] != Utils.STX) {
				return false;
			}
		} else {
			if (message[0] != Utils.STX) {
				return false;
			}
		}
		// Exactly one byte must follow ETX once trailing ACKs are removed.
		if (message[newsize - 2] != Utils.ETX) {
			return false;
		}
		return true;
	}
	
	@Override
	public void setSessionId(String sessionId) {
		Log.d(TAG, LOG_PREFIX + "setSessionId() : " + sessionId);
		// Kept in a static field on Utils, so every instance and any code that reads
		// Utils.sessionId share the same value.
		Utils.sessionId = sessionId;
	}

	@Override
	public String getSessionId() {
		String sessionId = Utils.sessionId;
		Log.d(TAG, LOG_PREFIX + "getSessionId() : " + sessionId);
		return sessionId;
	}

}
