package com.calbelia.android.sdk.common.communication.usbsocket.device;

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

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PowaUsbDeviceSocket extends PowaDeviceConn{
	/**
	 * Powa Device Socket Class
	 * 
	 * Device Socket Connection Implementation for USB type devices.
	 * This class handles initialization of the USB connection and all the USB natural events like 
	 * host attached and host detached.
	 * Also it instances two USB threads to perform the following operations:
	 * Sending thread 	->	Send information to MCU
	 * Reading thread	->	Read information from MCU
	 * 
	 * In case of any exception from the previous threads, it will notify to the Device Handler
	 */
	
	private static final String TAG = PowaUsbDeviceSocket.class.getName();

	private Context hostActivity;
	
	// On-the-fly Variables
	private boolean receiverRegistered = false;
	private boolean isConnected;
	
	private UsbManager usbManager;
	private UsbAccessory currentAccessory;
	private ParcelFileDescriptor parcelFileDescriptor;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;
	
	
	private PowaUsbDeviceReaderThread powaUsbReaderThread;
	private PowaUsbDeviceSenderThread powaUsbSenderThread;

	private ConnectionEvents powaUsbInterface;
	
	public PowaUsbDeviceSocket (Context hostContext, ConnectionEvents powaUsbInterface) {
		super(hostContext, powaUsbInterface);
	
		hostActivity = hostContext;
		this.powaUsbInterface = powaUsbInterface;
		isConnected = false;	// currently there is no connection on the socket
	}
	
	/**
	 * Connection Handler. Designed to manage all callback coming from the reader thread
	 * (Response Message, Reading Error) as well as the sending thread (Sending Error).
	 */
	@SuppressLint("HandlerLeak") 
	private Handler usbResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			byte[] chunk;
			switch(msg.what) {
				// Runs on the looper of the thread that created this socket, so reader and sender
				// events are processed there in order.
				case 1:	// response chunk from reader thread
					chunk = (byte[]) msg.obj;
					Log.d(TAG, "Receiving response chunk from reader thread");
					powaUsbInterface.onReceive(chunk);	// notify the Powa Device Handler
					break;
					
				case 2:	// Exception thrown in sending thread
					// Each error or close case checks and clears isConnected first so a second
					// event for the same connection does not close the accessory again.
					if ( isConnected == true ) {
						isConnected = false;
						closeAccessory();
						hostDetached();
					}
					usbSendingError();
					break;
					
				case 7:	// Exception thrown in reading thread
					if ( isConnected == true ) {
						isConnected = false;
						// A read failure also stops the sender, since both share the one file
						// descriptor.
						closeSenderThread();
						closeAccessory();
						hostDetached();
					}
					usbReadingError();
					break;
					
				case 5:	// reader thread closed
					if (isConnected) {
						isConnected = false;
						closeSenderThread();
						closeAccessory();
						hostDetached();
					}
					Log.d(TAG, "reader thread closed");
					break;
				case 0:	// sender thread closed
					if (isConnected) {
						isConnected = false;
						closeAccessory();
						hostDetached();
					}
					Log.d(TAG, "sender thread closed");
					break;
					
				default:
					break;
			}
		}
	};	
	
	
	/* Initialization of USB Connection */
	@Override
	public void bind () {
		/**
		 * Initialize the Reader and Sender Thread for USB
		 */
		if (isConnected) {	// connection already established
			powaUsbInterface.onBound();
		} else {
			// Receivers are registered once per bind cycle; the permission and detach actions go
			// to the context, the attach action to the local broadcast manager.
			if (receiverRegistered == false) {
				usbManager = (UsbManager) hostActivity.getSystemService(Context.USB_SERVICE);
				if (usbManager ==null) {
					return;
				}
				
				IntentFilter permissionAndDetachFilter = new IntentFilter("com.calbelia.usb.ACTION_USB_PERMISSION");
				permissionAndDetachFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
				hostActivity.registerReceiver(usbIntentReceiver, permissionAndDetachFilter);
				
				IntentFilter attachFilter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(hostActivity);
				localBroadcastManager.registerReceiver(usbIntentReceiver, attachFilter);
				
				receiverRegistered = true;
			}

			// Opens the accessory now if permission is held, otherwise the permission broadcast
			// opens it later.
			getHost();
		}
	}
	
	/**
	 * Retrieve the Host device if is available
	 * After Accessory is attached, we need to init the I/O Stream to establish the
	 * connection. If permission is not granted yet, the user is asked to grant it.
	 * In any case a broadcast receiver will manage the permission result.
	 */
	private void getHost () {
		UsbAccessory [] accessoryList = usbManager.getAccessoryList();
    	if ( accessoryList == null) {	// no accessory list found
    		return;
    	}
    	
    	UsbAccessory comingAccessory;
		// Every accessory in the list is handled, so with several permitted accessories each open
		// replaces the previous streams and threads.
		for (int i=0;i < accessoryList.length;i++) {
			comingAccessory = accessoryList[i];
			if (comingAccessory != null) {
				if (usbManager.hasPermission(comingAccessory)) {
					// Permission already granted: open straight away without a broadcast.
					openAccessory(comingAccessory);
				} else {
					synchronized (usbIntentReceiver) {
						PendingIntent usbPermissionIntent = PendingIntent.
								getBroadcast(hostActivity, 0, new Intent("com.calbelia.usb.ACTION_USB_PERMISSION"), 0);
						usbManager.requestPermission(comingAccessory, usbPermissionIntent);
					}
				}
			} else {
				Log.d(TAG, "coming accessory return null");
			}
		}
	}
	
    /**
     * Open the UsbAccessory and pull the file descriptors for talking with the
     * host device. Then Reader and Sender thread are created and the Reader thread is started.
     * 
     * @param accessory to initialize
     */
    private void openAccessory(UsbAccessory accessory) {
    	currentAccessory = accessory;
    	
        // Returns null when the accessory cannot be opened; that case is only logged.
        parcelFileDescriptor = usbManager.openAccessory(accessory);
        if (parcelFileDescriptor != null) {
        	FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
            // Both streams wrap the same descriptor, one for reading and one for writing.
            mInputStream = new FileInputStream(fd);
            mOutputStream = new FileOutputStream(fd);
            
        	powaUsbReaderThread = new PowaUsbDeviceReaderThread(mInputStream,usbResponseHandler);
        	powaUsbSenderThread = new PowaUsbDeviceSenderThread(mOutputStream,usbResponseHandler);
        	
        	// Only the reader is started; the sender is used through its direct send method, which
        	// writes on the caller's thread.
        	powaUsbReaderThread.start();
        	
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
    		   // The descriptor is closed before the streams; the streams are then closed too.
    		   parcelFileDescriptor.close();
    		   mInputStream.close();
    		   mOutputStream.close();
    		   Log.e(TAG, "closing fd, is and os");
    		   isConnected = false;
    	   } catch (IOException e) {
    		   e.printStackTrace();
    	   }
       }
    }
    
	@Override
	public boolean isBound () {
		return isConnected;
	}
	
	@Override
	public void send (byte[] data) {
		// Sends nothing while disconnected; the data is silently dropped apart from a log line.
		if ((isConnected == false) ) {
			Log.d(TAG, "file descriptor was not opened or Sender Thread is null");
		} else {
			powaUsbSenderThread.sendDirect(data);
		}
	}
	
	@Override
	public void unbind () {
		/**
		 * Unregister the receivers, then ask the reader thread to close and send
		 * the stop command to the MCU device.
		 */
		
		if (receiverRegistered ) {
			hostActivity.unregisterReceiver(usbIntentReceiver);
			receiverRegistered = false;
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(hostActivity);
			localBroadcastManager.unregisterReceiver(usbIntentReceiver);
		}
		
		// ask reader thread to close
		closeReaderThread();
	}
	
	private void closeReaderThread() {
		/**
		 * Check if any reader thread was initialized and ask it to close.
		 * If the thread is still alive, the stop command is sent to the MCU device.
		 */
		// STOP THREADS
		if (powaUsbReaderThread != null) {
			powaUsbReaderThread.close();
			
			// The stop command is sent only while the reader is still alive, so the device can
			// reply and unblock the pending read that is waiting to see the close flag.
			if (powaUsbReaderThread.isAlive()) {
				if (powaUsbSenderThread != null) {
					Log.e(TAG,"sending end command to mcu");
					byte []commandStop = {0x07,0,0,0,0,0x07,0};
					powaUsbSenderThread.sendDirect(commandStop);
				}
			}
		}
	}
	
	private void closeSenderThread() {
		if (powaUsbSenderThread != null) {
			powaUsbSenderThread.close();
		}
	}
	
	private void hostAttached () {
		powaUsbInterface.onBound();
	}
	
	private void hostDetached() {
		powaUsbInterface.onUnbound();
	}
	
	private void usbConnectionFailed () {
		// connection error
	}
	
	private void usbReadingError () {
		// reading error
	}
	
	private void usbSendingError () {
		// writing error
	}
	
	/**
	 * Broadcast Receiver for the intent "com.calbelia.usb.ACTION_USB_PERMISSION"
	 * and USB_ACCESSORY_ATTACHED and USB_ACCESSORY_DETACHED.
	 * 
	 * It is designed to intercept if the user granted or not granted the USB accessory.
	 * Also manages USB accessory attach and detach.
	 */
	
	private final BroadcastReceiver usbIntentReceiver = new BroadcastReceiver () {
		
		public void onReceive (Context context,Intent intent) {
			String action = intent.getAction();
			if ("com.calbelia.usb.ACTION_USB_PERMISSION".equals(action)) {
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
						if ( accessory != null) {
							openAccessory(accessory);
						}
					} else {
						Log.d(TAG, "permission denied for accessory " );
					}
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				// Only the accessory this socket opened triggers a close; a detach of any other
				// accessory is ignored.
				if (accessory != null && accessory.equals(currentAccessory)) {
					if (isConnected) {
						isConnected = false;
						closeAccessory();
						hostDetached();
					}
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
				synchronized (this) {
					UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
					// The attached accessory is not opened directly; the full accessory list is
					// rescanned, which also covers permission requests. An open accessory is kept.
					if (accessory != null && !isConnected) {
						getHost();
					}
				}
			}
		}
	};
}
