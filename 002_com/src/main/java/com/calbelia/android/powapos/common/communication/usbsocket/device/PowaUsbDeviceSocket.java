/*
 * Manages one Android accessory connection. It registers for permission, attach and detach
 * broadcasts, opens the accessory's file descriptor, and runs a reader thread and a sender thread
 * over it. Both threads report through usbResponseHandler, which forwards received data and errors
 * to the ConnectionEvents callbacks. Shutdown is a chain: unbind asks the reader to close, the
 * reader's exit closes the sender, and the sender's exit closes the descriptor. isConnected tracks
 * whether the descriptor is open and gates send() and bind().
 */
package com.calbelia.android.powapos.common.communication.usbsocket.device;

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

public class PowaUsbDeviceSocket extends PowaDeviceConn {
    private String TAG = "Alex at PowaUsbDeviceSocket";
    /**
     * Codes carried in msg.what for worker-thread reports; each value is distinct so the handler
     * switch can tell them apart.
     */
    public static final int USB_CLOSE_READER_THREAD = 5;
    public static final int USB_RECEIVING_DATA   = 1;
    public static final int USB_SENDING_ERROR    = 2;
    public static final int USB_CLOSE_SENDER_THREAD  = 0;
    public static final int USB_READING_ERROR = 7;

    private Context hostActivity;
    private boolean isConnected;             // for fd success status
    private boolean receiverRegistered = false;
    private UsbManager usbManager;
    private UsbAccessory currentAccessory;
    private ParcelFileDescriptor parcelFileDescriptor;
    private PowaUsbDeviceReaderThread powaUsbReaderThread;
    private PowaUsbDeviceSenderThread powaUsbSenderThread;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private ConnectionEvents powaUsbInterface;
	private static final String ACTION_USB_PERMISSION = "com.calbelia.usb.ACTION_USB_PERMISSION";

	public PowaUsbDeviceSocket(Context hostContext, ConnectionEvents powaUsbInterface) {
        super(hostContext, powaUsbInterface);
        hostActivity = hostContext;
        this.powaUsbInterface = powaUsbInterface;

        isConnected = false;
    }

    @SuppressLint("HandlerLeak")
    private Handler usbResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case USB_RECEIVING_DATA:
                    byte[] data = (byte[])msg.obj;
                    Log.d(TAG,"Receiving response chunk from reader thread");
                    powaUsbInterface.onReceive(data);
                    break;

                case USB_SENDING_ERROR:
                    // The sender has already returned on this path and does not post
                    // USB_CLOSE_SENDER_THREAD after an error, so the descriptor is closed here.
                    isConnected = false;
                    usbSendingError();
                    closeAccessory();
                    break;

                case USB_CLOSE_SENDER_THREAD:
                    Log.d(TAG,"sender thread closed");
                    isConnected = false;
                    // Last step of the normal shutdown chain: the sender has finished its queue,
                    // so the streams can be closed.
                    closeAccessory();
                    break;

                case USB_CLOSE_READER_THREAD:
                    Log.d(TAG,"reader thread closed");
                    // The sender is closed only after the reader has finished, so the command
                    // queued in closeReaderThread is still written before the sender exits.
                    closeSenderThread();
                    break;

                case USB_READING_ERROR:
                    isConnected = false;
                    // If the sender later exits normally, its USB_CLOSE_SENDER_THREAD calls
                    // closeAccessory again, which then does nothing because the descriptor is
                    // already null.
                    closeSenderThread();
                    closeAccessory();
                    usbReadingError();
                    break;
                default:
                    break;
            }
        }
    };

    private final BroadcastReceiver usbIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // A granted permission opens the accessory directly; a denial is only logged,
                    // with no error callback.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                        if (accessory != null) {
                            openAccessory(accessory);
                        }
                    } else {
                        Log.d(TAG, "permission denied for accessory ");
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                // Only the accessory currently open is handled; detaching any other accessory is
                // ignored.
                if (accessory != null && accessory.equals(currentAccessory)) {
                    isConnected = false;
                    closeAccessory();
                    // inform parent interface
                    hostDetached();
                }
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    // An open accessory is kept.
                    if (accessory != null && !isConnected) {
                        // Rescans all attached accessories rather than using the one in the
                        // intent.
                        getHost();
                    }
                }
            }

        }
    };

    @Override
    public void bind() {

        // Already connected: onBound is reported again without reopening anything.
        if (isConnected) {
            powaUsbInterface.onBound();
            return;
        }
        if (!receiverRegistered) {
            // Initialize USB Manager and register receiver
            usbManager = (UsbManager) hostActivity.getSystemService(Context.USB_SERVICE);
            // Returns silently, leaving receiverRegistered false so a later bind tries again.
            if (usbManager == null) return;

            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
	        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            // Registered both with the context and with LocalBroadcastManager, so in-app local
            // broadcasts with these actions also reach it; unbind removes both.
            hostActivity.registerReceiver(usbIntentReceiver, filter);
            LocalBroadcastManager lbr = LocalBroadcastManager.getInstance(hostActivity);
            lbr.registerReceiver(usbIntentReceiver, filter);
            receiverRegistered = true;
        }
        getHost();
    }

    private void getHost() {
        UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        // A null list means no accessory is attached, so nothing is opened or requested.
        if (accessoryList == null) return;

        // Broadcasts ACTION_USB_PERMISSION, the action usbIntentReceiver filters on, so each
        // permission result comes back through that receiver.
        PendingIntent usbPermissionIntent = PendingIntent
                .getBroadcast(hostActivity, 0, new Intent(ACTION_USB_PERMISSION), 0);

        for (int i = 0; i < accessoryList.length; i++) {
            UsbAccessory comingAccessory = accessoryList[i];

            if (comingAccessory != null) {
                if (usbManager.hasPermission(comingAccessory)) {
                    openAccessory(comingAccessory);
                } else {
                    synchronized (usbIntentReceiver) {
                        usbManager.requestPermission(comingAccessory, usbPermissionIntent);
                        // new permission is going to be handled on the broadcast receiver
                        // handler

                    }
                }
            } else {
                Log.d(TAG, "coming accessory return null");
            }

        }
    }

    private void openAccessory(UsbAccessory accessory) {
        currentAccessory = accessory;
        parcelFileDescriptor = usbManager.openAccessory(accessory);
        if (parcelFileDescriptor != null) {
            FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
            // Both streams wrap one file descriptor, so closing the ParcelFileDescriptor in
            // closeAccessory affects both.
            mInputStream = new FileInputStream(fd);
            mOutputStream = new FileOutputStream(fd);
            powaUsbReaderThread = new PowaUsbDeviceReaderThread(mInputStream, usbResponseHandler);
            powaUsbSenderThread = new PowaUsbDeviceSenderThread(mOutputStream, usbResponseHandler);
            powaUsbReaderThread.start();
            powaUsbSenderThread.start();
            // Set only after both threads are started, so send() never queues to a sender that was
            // not started.
            isConnected = true;
            hostAttached();
        } else {
            Log.d(TAG, "File descriptor failed to open");
            // A null descriptor is reported as CONNECTION_FAILED; currentAccessory stays set to
            // the accessory that failed to open.
            usbConnectionFailed();
        }
    }

    private void closeAccessory() {
        // The null check makes repeated calls from several shutdown paths close only once; the
        // finally block clears the fields even if a close throws.
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
                mInputStream.close();
                mOutputStream.close();
                Log.e(TAG, "closing fd, is and os");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mInputStream = null;
                mOutputStream = null;
                parcelFileDescriptor = null;
            }
        }
    }

    @Override
    public boolean isBound() {
        return isConnected;
    }

    @Override
    public void send(byte[] data) {
        // While no accessory is open, data is dropped with no error callback.
        if (!isConnected) {
            Log.d(TAG, "file descriptor was not opened or Sender Thread is null");
            return;
        }
              /*
              Data to send is being appended on powaUsbSenderThread
              running thread, that will send data if everything goes well
              or notify if the connection was lost.
              */
        powaUsbSenderThread.send(data);
    }

    @Override
    public void unbind() {
        if (receiverRegistered) {
            hostActivity.unregisterReceiver(usbIntentReceiver);
            receiverRegistered = false;
	        LocalBroadcastManager lbr = LocalBroadcastManager.getInstance(hostActivity);
	        lbr.unregisterReceiver(usbIntentReceiver);
        }
        // Receivers are removed first, so a detach broadcast during shutdown no longer reaches
        // this object.
        closeReaderThread();
    }

    private void closeReaderThread() {
        if (powaUsbReaderThread != null) {
            // Only sets the reader's flag, and the reader stops after its next read returns. While
            // it is still alive, a fixed command is queued to the sender, and the chain goes on
            // through USB_CLOSE_READER_THREAD.
            powaUsbReaderThread.close();
            if (powaUsbReaderThread.isAlive()) {
                if (powaUsbSenderThread != null) {
                    Log.e(TAG, "sending end command to mcu");
                    powaUsbSenderThread.send(new byte[]{0x07, 0x00, 0x00, 00, 00, 0x07, 0x00});
                }
            }
        }
    }

    private void closeSenderThread() {
        if (powaUsbSenderThread != null) {
            powaUsbSenderThread.close();
        }
    }

    // onConnect
    private void hostAttached() {
        Log.v(TAG, "PowaUsbController.deviceAttached");
        powaUsbInterface.onBound();
    }

    // onDisconnect
    private void hostDetached() {
        powaUsbInterface.onUnbound();
    }

    private void usbConnectionFailed() {
        // Reached when usbManager.openAccessory returns null for the chosen accessory.
        powaUsbInterface.onError(Error.CONNECTION_FAILED);
    }

    // Reading errors are not reported to the parent; disconnection is treated normally
    private void usbReadingError() {
    }

    // onError
    private void usbSendingError() {
        Log.v(TAG, "PowaUsbController.onSendingError");
        powaUsbInterface.onError(Error.USB_SENDING_FAILED);
    }
}
