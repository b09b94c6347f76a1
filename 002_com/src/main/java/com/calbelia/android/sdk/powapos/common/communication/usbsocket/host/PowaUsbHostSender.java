/*
 * Writes commands to the device's bulk OUT endpoint over the same connection that the socket gives
 * the reader. Commands go into a UsbCommandQueue, and every access is guarded by synchronizing on
 * that queue. sendDirect adds a command and sends the next queued one on the caller's thread,
 * while sendWithThread and sendEconomic start a helper thread, tracked by isSending, that drains
 * the queue. Each send is a bulkTransfer with a 1000 ms timeout. A negative result releases the
 * interface, closes the connection, marks the parent disconnected and posts code 1 to the client
 * handler.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.util.Log;

import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.common.communication.usbsocket.UsbCommandQueue;

import java.nio.ByteBuffer;

public class PowaUsbHostSender {

    /**
     * Built from the socket's class, so log lines from the sender carry the socket's tag.
     */
    private String TAG = PowaUsbHostSocket.class.getSimpleName();
    boolean closeCommand = false;
    byte[] commandToSend;
    UsbEndpoint epBulkOUT;
    UsbInterface usbIf;
    UsbDeviceConnection usbConn;
    UsbCommandQueue commandList;
    Handler clientHandler;
    PowaUsbHostSocket parent;
    /**
     * True while a helper thread owns the draining of the queue; it is only read or changed while
     * holding the commandList lock.
     */
    boolean isSending = false;

    public PowaUsbHostSender(UsbDeviceConnection conn,
                             UsbInterface usbIntf, UsbEndpoint outEndPt, Handler handler,
                             PowaUsbHostSocket parent) {
        usbConn = conn;
        usbIf = usbIntf;
        epBulkOUT = outEndPt;
        clientHandler = handler;
        this.parent = parent;
        commandList = new UsbCommandQueue();
    }

    /**
     * Blocks until this endpoint's write request completes, returning 0 then, or -1 if any step
     * throws.
     */
    public int queueWrite(byte[] buffer) {
        UsbRequest request = new UsbRequest();
        try {
            // The buffer is one byte larger than the command, but only buffer.length bytes are
            // queued.
            ByteBuffer writeBuffer = ByteBuffer.allocate(buffer.length + 1);
            writeBuffer.put(buffer);
            request.initialize(usbConn, epBulkOUT);
            request.queue(writeBuffer, buffer.length);
            PowaLog.getInstance().logInternal(TAG,
                    "Enqueueing usb write request");
            UsbRequest retRequest = usbConn.requestWait();
            // Completed requests for other endpoints on the shared connection are logged and
            // passed over until the write request returns.
            while (!epBulkOUT.equals(retRequest.getEndpoint())) {
                Log.e(TAG, "is not our usb write request");
                retRequest = usbConn.requestWait();
            }
            PowaLog.getInstance().logInternal(TAG,
                    "our usb write request is here");
            writeBuffer.clear();
            request.close();
            writeBuffer = null;
            request = null;
            return 0;

        } catch (Exception e) {
            request.close();
            e.printStackTrace();
            return -1;
        }
    }

    private void releaseUsbResources(int cmd) {
        PowaLog.getInstance().log(TAG, "Closing Sender Thread");
        boolean usbReleased = usbConn.releaseInterface(usbIf);

        if (usbReleased) {
            PowaLog.getInstance().log(TAG,
                    "usbInterface released in sender object");
        } else {
            PowaLog.getInstance().log(TAG,
                    "usbInterface did not release properly in sender object");
        }

        usbConn.close();
        // The client is told before the fields are nulled; after that this object cannot send
        // again, and the socket builds a new sender in start().
        sendToClientHandler(cmd);
        usbConn = null;
        usbIf = null;
        clientHandler = null;
    }

    /**
     * Sends the command given by commandList.getNext(); any non-negative byte count from
     * bulkTransfer counts as success, and only a negative one returns false.
     */
    private boolean sendOneCommand() {
        commandToSend = commandList.getNext();
        int resp = usbConn.bulkTransfer(epBulkOUT, commandToSend,
                commandToSend.length, 1000);
        if (resp < 0) {
            return false;
        }
        return true;
    }

    public void sendDirect(byte[] commandToMcu) {
        if (closeCommand) {
            PowaLog.getInstance().log(TAG, "Sender object closed");
            return;
        }
        // Holding the queue lock across the send serializes this with helper threads, and the
        // caller blocks for up to the 1000 ms transfer timeout.
        synchronized (commandList) {
            commandList.addLast(commandToMcu);
            if (!sendOneCommand()) {
                PowaLog.getInstance().logError(TAG,
                        "Leaving Writing Thread because an exception was thrown");
                // Code 1 reaches the socket's sender handler, which treats it as a send failure
                // and may start recovery.
                releaseUsbResources(1);
            }
        }
    }

    public void sendWithThread(byte[] commandToMcu) {
        if (closeCommand) {
            return;
        }
        synchronized (commandList) {
            int len = commandToMcu.length;
            byte[] cmd = new byte[len];
            // The queue holds a private copy, so a caller changing its array afterwards does not
            // alter the bytes sent.
            System.arraycopy(commandToMcu, 0, cmd, 0, len);
            commandList.addLast(cmd);
            // At most one helper thread runs at a time, and a call made while it runs only appends
            // to the queue.
            if (!isSending) {
                isSending = true;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PowaLog.getInstance().logInternal(TAG,
                                "Starting Sender temporary thread");
                        // The helper keeps the lock for the whole drain, so other senders block
                        // until the queue is empty.
                        synchronized (commandList) {
                            while (true) {
                                if (commandList.isEmpty()) {
                                    PowaLog.getInstance().logInternal(TAG,
                                            "Leaving Sender thread");
                                    // Clearing the flag under the same lock as the empty check
                                    // means a command added after this check starts a fresh
                                    // helper.
                                    isSending = false;
                                    break;
                                } else {
                                    if (!sendOneCommand()) {
                                        PowaLog.getInstance()
                                                .logError(TAG,
                                                        "Leaving Writing Thread because an exception was thrown");
                                        releaseUsbResources(1);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
                t.start();
            }
        }
    }

    public void sendEconomic(byte[] commandToMcu) {
        synchronized (commandList) {
            commandList.addLast(commandToMcu);

            if (!isSending) {
                isSending = true;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PowaLog.getInstance().logInternal(TAG,
                                "Starting Sender temporary thread");
                        // Counts down once per loop pass whether or not something was sent, so the
                        // helper lives for at least 5000 sleeps of 1 ms, about 5 s, and exits only
                        // when the queue is also empty.
                        int time = 5000;
                        while (true) {
                            // The lock is taken once per pass and released before the sleep, so
                            // callers can append while the helper is waiting.
                            synchronized (commandList) {
                                if (!commandList.isEmpty()) {
                                    if (!sendOneCommand()) {
                                        PowaLog.getInstance()
                                                .logError(TAG,
                                                        "Leaving Writing Thread because an exception was thrown");
                                        releaseUsbResources(1);
                                        return;
                                    }
                                } else if (time <= 0) {
                                    isSending = false;
                                    break;
                                }
                            }
                            try {
                                Thread.sleep(1);
                                time--;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        PowaLog.getInstance().logInternal(TAG, "Leaving Sender temporary thread");
                    }
                });
                t.start();
            }
        }
    }

    private void sendToClientHandler(int cmd) {
        // The parent is marked disconnected and the cmd (1, a send error) is posted.
        parent.isConnected = false;
        if (clientHandler != null) {
            clientHandler.obtainMessage(cmd).sendToTarget();
        }
    }

    /**
     * Makes sendDirect and sendWithThread refuse new commands; sendEconomic does not check this
     * flag.
     */
    public void close() {
        closeCommand = true;
    }

}
