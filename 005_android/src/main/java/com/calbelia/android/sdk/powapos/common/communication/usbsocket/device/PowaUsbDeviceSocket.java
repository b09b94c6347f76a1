/*
 * Connects to a USB accessory through Android's UsbManager and exposes it through the
 * PowaDeviceConn bind, send and unbind calls. bind registers broadcast receivers and scans the
 * attached accessories, asking for permission where it is needed. Once an accessory opens, its
 * file descriptor feeds a reader thread and a sender, and the listener gets onBound. Reader and
 * sender report back through usbResponseHandler with integer codes. Those codes, together with
 * detach broadcasts, drive teardown: they clear isConnected and end with onUnbound on the
 * listener. isConnected also stops a second accessory from opening and blocks sending while the
 * connection is closed.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket.device;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.powapos.common.communication.usbsocket.PowaUsbBReceiver;
import com.calbelia.android.sdk.powapos.common.communication.usbsocket.PowaUsbService;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PowaUsbDeviceSocket extends PowaDeviceConn {
    private Context hostActivity;

	public PowaUsbDeviceSocket(Context context, PowaDeviceConn.ConnectionEvents powaInterface)
	{
        super(context, powaInterface);
        hostActivity = context;
        powaUsbInterface = powaInterface;
		isConnected = false;
	}

	// Functions to handle binding
	// bind, getHost, openAccessory, closeAccessory
	@Override
	public void bind()
	{
		// The receivers are registered once per bind/unbind cycle, but the accessory scan at the
		// end runs on every call. Without a UsbManager, nothing is registered and no scan happens.
		if (!receiverRegistered) {
			usbManager = (UsbManager) hostActivity.getSystemService(Context.USB_SERVICE);
			if (usbManager == null) {
				return;
			}

			IntentFilter permissionAndDetachFilter = new IntentFilter("com.calbelia.powapos.android.usb.ACTION_USB_PERMISSION");
			permissionAndDetachFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
			// Permission answers and detach events come through the context receiver. Attach
			// events are taken only from LocalBroadcastManager, so only attach intents sent
			// through the app's local manager reach this receiver.
			hostActivity.registerReceiver(usbIntentReceiver, permissionAndDetachFilter);
			IntentFilter attachFilter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(hostActivity);
			localBroadcastManager.registerReceiver(usbIntentReceiver, attachFilter);

			receiverRegistered = true;
		}

		getHost();
	}

	private void getHost() {
		UsbAccessory[] accessoryList = usbManager.getAccessoryList();
		if (accessoryList == null) {
			return;
		}

		// Each accessory that has permission goes to openAccessory, which returns early once one
		// has opened. The others get a permission request, and its answer arrives as the
		// permission broadcast handled in usbIntentReceiver.
		for (int i = 0; i < accessoryList.length; i++) {
			UsbAccessory comingAccessory = accessoryList[i];

			if (comingAccessory != null) {
				if (usbManager.hasPermission(comingAccessory)) {
					openAccessory(comingAccessory);
				} else {
					// This locks the same receiver object that onReceive synchronizes on, so
					// issuing a request and handling a permission or attach intent do not overlap.
					synchronized (usbIntentReceiver) {
						PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(hostActivity, 0, new Intent("com.calbelia.powapos.android.usb.ACTION_USB_PERMISSION"), 0);
						usbManager.requestPermission(comingAccessory, usbPermissionIntent);
					}
				}
			} else {
				Log.d(TAG, "coming accessory is null");
			}
		}
	}

	private void openAccessory(UsbAccessory accessory) {
		if (isConnected) {
			return;
		}
		currentAccessory = accessory;
		parcelFileDescriptor = usbManager.openAccessory(accessory);

		// A null descriptor reports onUnbound through usbConnectionFailed and leaves isConnected
		// false, so a later scan can try again.
		if (parcelFileDescriptor != null) {
			FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
			mInputStream = new FileInputStream(fd);
			mOutputStream = new FileOutputStream(fd);

			// Create separate reading thread to receive data from MCU
			powaUsbReaderThread = new PowaUsbDeviceReaderThread(mInputStream, usbResponseHandler);
			// The sender thread is created but not started here; writes go through sendDirect on
			// the calling thread.
			powaUsbSenderThread = new PowaUsbDeviceSenderThread(mOutputStream, usbResponseHandler);
			powaUsbReaderThread.start();

			// This is set before hostAttached, so isBound already returns true when the listener's
			// onBound runs.
			isConnected = true;
			hostAttached();
		} else {
			Log.d(TAG, "File descriptor failed to open");
			usbConnectionFailed();
		}
	}

	private void closeAccessory() {
		if (parcelFileDescriptor != null) {
			try {
				parcelFileDescriptor.close();
				// Any IOException skips the remaining closes and the assignment below. Every
				// caller clears isConnected before calling, so the flag ends false either way.
				mInputStream.close();
				mOutputStream.close();
				Log.e(TAG, "closing fd, is and os");

				// Set connection flag
				isConnected = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Functions to keep track and handle changes in the connection state
	@Override
	public boolean isBound()
	{
		// Report whether the accessory is connected
		return isConnected;
	}

	@Override
	public void send(byte[] data)
	{
		// If connection is available, send data to device
		// else handle the error case where connection is not available
		if (!isConnected) {
			Log.d(TAG, "file descriptor was not opened or Sender Thread is null");
			return;
		}

		// The write runs on the caller's thread. A failure is not returned to the caller; it
		// arrives later as code 1 in usbResponseHandler.
		powaUsbSenderThread.sendDirect(data);
	}

	@Override
	public void unbind()
	{
		if (receiverRegistered) {
			hostActivity.unregisterReceiver(usbIntentReceiver);
			receiverRegistered = false;

			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(hostActivity);
			localBroadcastManager.unregisterReceiver(usbIntentReceiver);
		}

		// This stops the watchdog service and its receiver, both started in hostAttached.
		// serviceRunning keeps this from running twice.
		if (serviceRunning==true)
		{
			PowaUsbBReceiver.release(powaUsbBReceiver, LocalBroadcastManager.getInstance(hostActivity));
			Intent intent = new Intent(context, PowaUsbService.class);
			hostActivity.stopService(intent);
			serviceRunning = false;
		}

		// Stop Reader Thread
		closeReaderThread();
	}

	/**
	 * Sets the reader's close flag, which the reader checks only after its next successful read.
	 * While the reader is alive, a fixed command is written through the sender. The rest of
	 * teardown follows from the reader's code 4 in usbResponseHandler.
	 */
	private void closeReaderThread() {
		if (powaUsbReaderThread != null) {
			powaUsbReaderThread.close();
			if (powaUsbReaderThread.isAlive()) {
				if (powaUsbSenderThread != null) {
					Log.e(TAG, "sending end command to mcu");
					powaUsbSenderThread.sendDirect(new byte[] {0x07,0x00,0x00,0x00,0x00,0x07,0x00});
				}
			}
		}
	}

	private void closeSenderThread() {
		if (powaUsbSenderThread != null) {
			powaUsbSenderThread.close();
		}
	}

	/**
	 * Called once an accessory opens. It registers usbBReceiverCB, starts PowaUsbService and then
	 * tells the listener the connection is bound.
	 */
	private void hostAttached(){
		// Register to receive USB connection state changing event
		powaUsbBReceiver = PowaUsbBReceiver.create(usbBReceiverCB, LocalBroadcastManager.getInstance(hostActivity));

		// Start the USB watchdog service
		Intent intent = new Intent(context, PowaUsbService.class);
		hostActivity.startService(intent);
		serviceRunning=true;

		powaUsbInterface.onBound();
	}

	private void hostDetached()
	{
		powaUsbInterface.onUnbound();
	}
	
	/**
	 * hostDetached, usbConnectionFailed, usbReadingError and usbSendingError each report
	 * onUnbound. The callers differ only in what they close first.
	 */
	private void usbConnectionFailed()
	{
		powaUsbInterface.onUnbound();
	}
	
	private void usbReadingError()
	{
		powaUsbInterface.onUnbound();
	}
	
	private void usbSendingError()
	{
		powaUsbInterface.onUnbound();
	}

    private UsbManager usbManager;
    private ParcelFileDescriptor parcelFileDescriptor;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private PowaUsbDeviceReaderThread powaUsbReaderThread;
    private PowaUsbDeviceSenderThread powaUsbSenderThread;

    PowaUsbBReceiver powaUsbBReceiver;
    PowaUsbService powaUsbService;
    boolean serviceRunning;
    private PowaDeviceConn.ConnectionEvents powaUsbInterface;

	private boolean receiverRegistered = false;
	private boolean isConnected;
	private UsbAccessory currentAccessory;

    @SuppressLint("HandlerLeak")

	private Handler usbResponseHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			byte[] data;

			switch(msg.what)
			{
				// Reading error
				case 5:
					// isConnected makes teardown run once: whichever code or detach arrives first
					// closes things, and later ones skip that step. Example: unbind makes the
					// reader post 4, which closes the sender; the sender then posts 0, which finds
					// isConnected false and only logs.
					if (isConnected) {
						isConnected = false;
						// Code 5 closes the sender as well as the accessory, whereas code 1 closes
						// only the accessory. Both still call onUnbound even when the connection
						// was already closed.
						closeSenderThread();
						closeAccessory();
					}
					usbReadingError();
					break;

				// Sending error
				case 1:
					if (isConnected) {
						isConnected = false;
						closeAccessory();
					}
					usbSendingError();
					break;

				// Reader thread closed
				case 4:
					if (isConnected) {
						isConnected = false;
						closeSenderThread();
						closeAccessory();
						// Only this code calls hostDetached, and only when the connection was
						// still open.
						hostDetached();
					}
					Log.d(TAG, "reader thread closed");
					break;

				// Sender thread closed
				case 0:
					if (isConnected) {
						isConnected = false;
						closeAccessory();
					}
					Log.d(TAG, "sender thread closed");
					break;

				// Data received
				case 2:
					// The array is a fresh copy made by the reader thread, so the listener may
					// keep it.
					data = (byte[]) msg.obj;
					Log.d(TAG, "Receiving response chunk from reader thread");
					powaUsbInterface.onReceive(data);
					break;

				default:
					break;
			}
		}
	};

	private final BroadcastReceiver usbIntentReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calbelia.powapos.android.usb.ACTION_USB_PERMISSION".equals(action)) {
				synchronized (this) {
					// Answer to a permission request
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						// Get the accessory from the intent and open the accessory
						UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
						if (accessory != null) {
							openAccessory(accessory);
						}
					} else {
						// Cannot allow permission to access Accessory
						Log.d(TAG, "permission denied for accessory ");
					}
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)){
				// USB Accessory removed
				UsbAccessory accessory = intent.getParcelableExtra(
						UsbManager.EXTRA_ACCESSORY);

				// check if the detached accessory is our accessory
				if (accessory != null && accessory.equals(currentAccessory) && isConnected) {
					isConnected = false;
					closeAccessory();
					hostDetached();
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
				// New USB Accessory detected
				synchronized (this) {
					UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

					if (accessory != null) {
						// The accessory in the intent is not opened directly; getHost rescans the
						// full list and applies the permission check.
						getHost();
					}
				}
			}
		}
	};

    PowaUsbBReceiver.Callback usbBReceiverCB = new PowaUsbBReceiver.Callback() {
		@Override
		public void onTaskRemoved()
		{
			// When the app's task is removed, this runs the same reader shutdown as unbind,
			// without unregistering receivers or stopping the service.
			closeReaderThread();
		}
	};

	private static final String TAG = PowaUsbDeviceSocket.class.getName();
}
