/*
 * Connects to one USB device matched by vendor id, product id, class, subclass and protocol, and
 * requires interface 0 to report class, subclass and protocol 255. bind() registers a receiver for
 * permission and detach broadcasts on the context and for attach broadcasts on
 * LocalBroadcastManager, then scans the attached devices, either requesting permission or opening
 * the device. Opening claims interface 0, picks its bulk endpoints and starts a
 * PowaUsbHostReaderThread and a PowaUsbHostSender, which report back through two Handlers.
 * isConnected is the bound state. A read or send failure while plugged starts a recovery loop that
 * calls bind() every 2.5 s until start(), unbind() or a detach clears recovering.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket.host;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.base.PowaLog;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Host Usb Socket to a POWA device. Must be unbound when no longer used.
 *
 * @see PowaDeviceConn#unbind()
 */

public class PowaUsbHostSocket extends PowaDeviceConn {

    private static final String ACTION_USB_PERMISSION = "com.calbelia.powapos.android.usb.ACTION_USB_PERMISSION";

    /**
     * All five values must equal the device descriptor's fields for filterPowaDevice to consider a
     * device.
     */
    private int Vid;
    private int Pid;
    private int Class;
    private int Subclass;
    private int Protocol;

    UsbManager usbManager;
    UsbDevice currentUsbDevice;
    UsbDeviceConnection usbDevConn;
    UsbInterface usbInterface;
    UsbEndpoint usbInEndpoint;
    UsbEndpoint usbOutEndpoint;

    PowaUsbHostSender powaUsbHostSender;
    PowaUsbHostReaderThread powaUsbReaderThread;

    private final String TAG = this.getClass().getSimpleName();

    final Context hostingContext;
    ConnectionEvents powaUsbInterface;

    boolean broadcastRegistered;

    /**
     * Volatile because the handlers, the broadcast receiver and the reader thread (through
     * setConnected) all change it.
     */
    volatile boolean isConnected;

    /**
     * While true the recovery loop keeps running; start(), unbind() and a detach set it false.
     */
    volatile boolean recovering = false;
    /**
     * Set when a device is opened and cleared on detach or unbind, so recovery only runs while a
     * device is believed present.
     */
    volatile boolean plugged = false;

    /**
     * @param context          The context in which the communication with the POWA will be used
     * @param powaUsbInterface Implementation of ConnectionEvents interface to catch incoming
     *                         messages from POWA
     * @throws NullPointerException If context or powaUsbInterface is null
     */
    public PowaUsbHostSocket(Context context,
                             ConnectionEvents powaUsbInterface, int Vid, int Pid, int deviceClass, int Subclass, int Protocol)
            throws NullPointerException {
        super(context, powaUsbInterface);
        // The check runs after the superclass constructor has already received both arguments.
        if (context == null || powaUsbInterface == null) {
            throw new NullPointerException();
        }
        this.hostingContext = context;
        this.powaUsbInterface = powaUsbInterface;
        broadcastRegistered = false;
        isConnected = false;
        this.Vid = Vid;
        this.Pid = Pid;
        this.Class = deviceClass;
        this.Subclass = Subclass;
        this.Protocol = Protocol;
    }

    /**
     * Registers the USB broadcast receivers and connects to a matching POWA device
     *
     * @see PowaDeviceConn#bind()
     */
    @Override
    public void bind() {
        // Returns when a device is already open, so repeated calls from recovery do nothing once a
        // connection exists.
        if (isBound()) {
            PowaLog.getInstance().logError(
                    TAG,
                    "Powa USB Socket already connected. Calling bind on a socket already bond is ignored.");
            return;
        }
        // Receivers are registered once per bind/unbind cycle, but the device scan below runs on
        // every call.
        if (!broadcastRegistered) {
            usbManager = (UsbManager) hostingContext
                    .getSystemService(android.content.Context.USB_SERVICE);
            // Without a USB service, bind returns before any receiver is registered, and
            // broadcastRegistered stays false.
            if (usbManager == null)
                return;
            IntentFilter usbDetachedFilter = getIntentFilter();
            hostingContext.registerReceiver(usbIntentReceiver, usbDetachedFilter);

            IntentFilter usbAttachedFilter = new IntentFilter(
                    UsbManager.ACTION_USB_DEVICE_ATTACHED);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                    .getInstance(hostingContext);
            localBroadcastManager.registerReceiver(usbIntentReceiver,
                    usbAttachedFilter);
            broadcastRegistered = true;
        }
        filterPowaDevice();
    }

    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        return filter;
    }


    private void filterPowaDevice() {
        UsbDevice comingDevice;
        // Every attached device is checked, and each one that does not match logs an error of its
        // own.
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> devIter = deviceMap.values().iterator();
        while (devIter.hasNext()) {
            comingDevice = devIter.next();

            try {
                if ((comingDevice.getVendorId() == Vid)
                        && (comingDevice.getProductId() == Pid)
                        && (comingDevice.getDeviceClass() == Class)
                        && (comingDevice.getDeviceSubclass() == Subclass)
                        && (comingDevice.getDeviceProtocol() == Protocol)) {
                    // Only interface 0 is examined, the same one that openConnection claims.
                    usbInterface = comingDevice.getInterface(0);
                    if ((usbInterface.getInterfaceClass() == 255)
                            && (usbInterface.getInterfaceSubclass() == 255)
                            && (usbInterface.getInterfaceProtocol() == 255)) {
                        if (!usbManager.hasPermission(comingDevice)) {
                            // When permission is missing, the grant arrives later as an
                            // ACTION_USB_PERMISSION broadcast, and the receiver then calls
                            // deviceAttached.
                            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(
                                    hostingContext, 0,
                                    new Intent(ACTION_USB_PERMISSION), 0);

                            usbManager.requestPermission(comingDevice, usbPermissionIntent);
                            PowaLog.getInstance().logError(TAG, "Check the permission windows");
                        } else {
                            deviceAttached(comingDevice);
                        }

                    }
                } else {
                    PowaLog.getInstance()
                            .logError(
                                    TAG,
                                    "unregconized vendor id, product id,"
                                            + " class, subclass, protocol.");
                }
            } catch (Exception e) {
                // An exception while reading one device's descriptor is logged, and the scan moves
                // on to the next device.
                e.printStackTrace();
                PowaLog.getInstance()
                        .logError(
                                TAG,
                                "Error when parsing coming Android device descriptor. This error is related to some hardware problem in T25. Make sure the power supply on T25 can supply 3.75A and 24V DC. Also make sure the cable you are using is the right for your tablet. Now power off the T25 POS and power it on back, it should work properly, if you see this error message too often then contact powapos support team.");
            }
        }
    }

    private void deviceAttached(UsbDevice device) {
        // Ignores the call while connected, so a permission grant and a rescan for the same device
        // cannot open it twice.
        if (device == null || isConnected)
            return;

        currentUsbDevice = device;
        start();
    }

    private void start() {
        // On failure the client gets CONNECTION_FAILED, and plugged and recovering keep their
        // values, so a running recovery loop tries again.
        if (!openConnection()) {
            PowaLog.getInstance().logError(
                    TAG,
                    "Problems opening the device interfaces");
            powaUsbInterface
                    .onError(Error.CONNECTION_FAILED);
            return;
        }

        // The reader and the sender share usbDevConn, which is why each one skips completed
        // requests that belong to the other's endpoint.
        powaUsbReaderThread = new PowaUsbHostReaderThread(usbDevConn,
                usbInterface, usbInEndpoint, usbReaderHandler, powaUsbInterface, this);
        powaUsbReaderThread.start();

        powaUsbHostSender = new PowaUsbHostSender(usbDevConn, usbInterface, usbOutEndpoint,
                usbSenderHandler, this);

        isConnected = true;
        plugged = true;
        // Clearing recovering ends any recovery loop once a connection is open again.
        recovering = false;

        powaUsbInterface.onBound();
    }

    private boolean openConnection() {
        usbDevConn = usbManager.openDevice(currentUsbDevice);

        if (usbDevConn == null) {
            return false;
        }
        usbInterface = currentUsbDevice.getInterface(0);
        // Passing true forces the claim, and on refusal the connection is closed before returning
        // false.
        if (!usbDevConn.claimInterface(usbInterface, true)) {
            usbDevConn.close();
            return false;
        }
        // Non-bulk endpoints are skipped; if several bulk endpoints share a direction the last one
        // wins, and success does not depend on finding either.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    usbInEndpoint = usbInterface.getEndpoint(i);
                } else {
                    usbOutEndpoint = usbInterface.getEndpoint(i);
                }
            }
        }
        PowaLog.getInstance().log(TAG, "Powa Usb EndPoints Opened Successfully");

        return true;
    }

    @SuppressLint("HandlerLeak")
    Handler usbReaderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    byte[] data = (byte[]) msg.obj;
                    powaUsbInterface.onReceive(data);
                    break;
                }

                case 4: {
                    isConnected = false;
                    break;
                }

                // Code 5 means the reader stopped on a failed read, which triggers the unbound
                // callback and possibly recovery; code 4 only marks the socket disconnected.
                case 5: {
                    isConnected = false;
                    errorReadingData();
                    break;
                }

            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler usbSenderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 1 is what the sender posts on a failed send.
                case 1: {
                    PowaLog.getInstance().log(TAG, "Error Sending To Mcu " + msg.what);
                    isConnected = false;
                    errorSendingData();
                    break;
                }
                case 0: {
                    PowaLog.getInstance().log(TAG, "Sender Thread Closed: " + msg.what);
                    break;
                }
            }
        }
    };

    /**
     * Method which trough this method send data to usb device socket on POWA
     *
     * @see PowaDeviceConn#send(byte[])
     */
    @Override
    public void send(byte[] data) {
        // Data is dropped with only a log line when not connected; otherwise the send runs on the
        // caller's thread.
        if (!isConnected) {
            PowaLog.getInstance().log(TAG, "Powa Device not connected");
            return;
        }

        powaUsbHostSender.sendDirect(data);
    }

    private final BroadcastReceiver usbIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice comingDevice = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                        false)) {
                    PowaLog.getInstance().log(TAG,
                            "Permission granted to attached device.");
                    if (comingDevice != null) {
                        deviceAttached(comingDevice);
                    }
                } else {
                    PowaLog.getInstance().log(
                            TAG,
                            "User denied permission for attached device "
                                    + currentUsbDevice);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Any detach, even of another device, clears both flags, so a running recovery
                // loop stops.
                recovering = false;
                plugged = false;
                UsbDevice leavingDevice = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the device opened by start() is treated as this socket's own detach.
                if (leavingDevice != null && leavingDevice.equals(currentUsbDevice)) {
                    isConnected = false;
                    deviceDetached();
                } else {
                    PowaLog.getInstance().logError(
                            TAG,
                            "Not our USB device");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // An attach broadcast rescans all devices, just as bind() does.
                filterPowaDevice();
            }
        }
    };

    /**
     * Method which trough this method finish connection with POWA
     *
     * @see PowaDeviceConn#unbind()
     */
    @Override
    public void unbind() {
        if (broadcastRegistered) {
            // An error after this point must not start a recovery that binds again.
            recovering = false;
            plugged = false;
            PowaLog.getInstance().log(TAG, "unregistering receiver");
            hostingContext.unregisterReceiver(usbIntentReceiver);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                    .getInstance(hostingContext);
            localBroadcastManager.unregisterReceiver(usbIntentReceiver);
            broadcastRegistered = false;
        }
        // Runs even when no receiver was registered, stopping any reader and sender that exist.
        unbindInternal();
    }

    private void unbindInternal() {
        // A null sender means start() never succeeded, so there are no threads to stop.
        if (powaUsbHostSender == null)
            return;
        // The reader is closed first because its end command goes through sendDirect, which
        // refuses commands once the sender is closed.
        closeReaderThread();
        closeSenderThread();
    }

    private void closeReaderThread() {
        if ((powaUsbReaderThread != null) && powaUsbReaderThread.isAlive()) {
            // The reader stops only after its pending read returns, and the end command is sent
            // directly while the sender still accepts commands.
            powaUsbReaderThread.close();
            if (powaUsbHostSender != null) {
                PowaLog.getInstance().logError(TAG, "sending end command to powa mcu");
                powaUsbHostSender.sendDirect(new byte[]{0x07, 0x00, 0x00, 0x00, 0x00, 0x07, 0x00});
            }
        }
    }

    private void closeSenderThread() {
        if (powaUsbHostSender != null) {
            powaUsbHostSender.close();
        }
    }

    /**
     * Check if the connection between Android and the POWA is active
     *
     * @return true or false
     */
    @Override
    public boolean isBound() {
        // True only between a successful start() and a failure, detach or close message.
        return isConnected ;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    private void deviceDetached() {
        powaUsbInterface.onUnbound();
    }

    private void errorReadingData() {
        powaUsbInterface.onUnbound();
        // The recovering flag allows only one recovery loop at a time, and none starts once the
        // device is unplugged.
        if (!recovering && plugged) {
            recovering = true;
            startRecovery();
        }
    }

    private void errorSendingData() {
        powaUsbInterface.onUnbound();
        if (!recovering && plugged) {
            recovering = true;
            startRecovery();
        }
    }

    private void startRecovery() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (recovering) {
                    try {
                        PowaLog.getInstance().log(TAG, "Calling bind() method from Recovery every 2,5 seconds");
                        // After each 2.5 s sleep, bind() is posted to the handler thread, and the
                        // flags are checked again there because a detach or unbind may have
                        // cleared them during the sleep.
                        Thread.sleep(2500);
                        usbSenderHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (recovering && plugged) {
                                    bind();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop carries on while recovering is
                        // true.
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }
}
