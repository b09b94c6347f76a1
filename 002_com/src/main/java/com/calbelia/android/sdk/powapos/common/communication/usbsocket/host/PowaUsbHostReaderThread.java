/*
 * Runs a background thread that reads the device's bulk IN endpoint and passes each complete
 * packet to the client handler as message code 2. Each pass queues one UsbRequest and waits on the
 * shared connection until the request for this endpoint returns. The bytes are copied into
 * commandResponse and fed to a UsbPacketChecker, which is then drained with pop. A read of zero or
 * fewer bytes switches the state to ERROR, while close() only sets a flag that is checked before
 * the next read. Either exit releases the interface, closes the connection and posts a null
 * message with code 4 (closed) or 5 (error).
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.common.communication.usbsocket.UsbPacketChecker;

import java.nio.ByteBuffer;

public class PowaUsbHostReaderThread extends Thread {

    Handler clientHandler;
    byte[] commandResponse;
    UsbPacketChecker respFormer;
    UsbDeviceConnection usbConn;
    UsbEndpoint epBulkIN;
    UsbInterface usbIf;
    UsbRequest request;
    /**
     * Size of commandResponse, which receives each read whole, so the endpoint's maximum packet
     * size must not exceed 512 bytes for the copy in queueRead to fit.
     */
    private static final int MAX_READ = 512;
    boolean closeCommand;
    boolean running;
    ByteBuffer readBuffer;
    PowaDeviceConn.ConnectionEvents powaUsbInterface;
    PowaUsbHostSocket parent;

    private String TAG = PowaUsbHostReaderThread.class.getSimpleName();

    public enum State {
        WAITING_RESPONSE, ERROR
    }

    State currentState;

    public PowaUsbHostReaderThread(UsbDeviceConnection conn,
                                   UsbInterface usbIntf, UsbEndpoint inEndPt, Handler handler,
                                   PowaDeviceConn.ConnectionEvents powaUsbInterface,
                                   PowaUsbHostSocket parent) {
        commandResponse = new byte[MAX_READ];
        // If any of these four is null, the constructor returns early with only commandResponse
        // allocated, and every other field stays null.
        if (conn == null || usbIntf == null || inEndPt == null || handler == null) {
            return;
        }
        this.clientHandler = handler;
        this.epBulkIN = inEndPt;
        this.usbIf = usbIntf;
        this.usbConn = conn;
        this.respFormer = new UsbPacketChecker();
        this.currentState = State.WAITING_RESPONSE;
        this.powaUsbInterface = powaUsbInterface;
        this.parent = parent;
        this.request = new UsbRequest();
        // Sized to one packet of the IN endpoint, and queueRead asks for the full capacity on
        // every read.
        readBuffer = ByteBuffer.allocate(epBulkIN.getMaxPacketSize());
    }

    public void run() {
        super.run();

        running = true;

        while (running) {
            if (currentState == State.WAITING_RESPONSE) {
                if (closeCommand) {
                    running = false;
                } else {
                    // A zero-length read counts as a failure just like the -1 from an exception,
                    // so the next pass logs and releases resources with code 5.
                    if (readCommandResponse() <= 0) {
                        currentState = State.ERROR;
                    }
                }
            } else if (currentState == State.ERROR) {
                PowaLog.getInstance().logError(TAG,
                        "Leaving Reading Thread because an exception was thrown");
                releaseUsbResources(5);
                return;
            }
        }
        // Reached only when closeCommand stopped the loop, so the handler gets code 4 rather than
        // the error code.
        releaseUsbResources(4);
    }

    private int readCommandResponse() {
        int resp = queueRead();

        if (resp > 0) {
            try {
                // If insert throws, the error is only logged, and any packets the checker already
                // holds are still drained below.
                respFormer.insert(commandResponse, resp);
            } catch (Exception e) {
                PowaLog.getInstance().logError(TAG, e.getMessage());
                e.printStackTrace();
            }
            while (!respFormer.isEmpty()) {
                sendMesgToClientHandler(respFormer.pop(), 2);
            }
        }
        return resp;
    }

    private void sendMesgToClientHandler(byte[] response, int cmd) {
        // A null response is the shutdown signal: the parent is marked disconnected and the
        // cmd (4 closed, 5 read error) is posted with no data.
        if (response == null) {
            parent.setConnected(false);
        }
        Message msg = clientHandler.obtainMessage();
        msg.what = cmd;
        msg.obj = response;
        msg.sendToTarget();
    }

    private void releaseUsbResources(int cmd) {
        boolean usbReleased = usbConn.releaseInterface(usbIf);

        if (usbReleased) {
            PowaLog.getInstance().log(TAG,
                    "usbInterface released in reader object");
        } else {
            PowaLog.getInstance().log(TAG,
                    "usbInterface did not release properly in reader object");
        }

        usbConn.close();
        sendMesgToClientHandler(null, cmd);
        clientHandler = null;
        epBulkIN = null;
        usbConn = null;
        respFormer = null;
    }

    private void delay(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            PowaLog.getInstance().logError(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    public int queueRead() {
        try {

            // The same UsbRequest is reused, and because it is closed after every read it must be
            // initialized again here each time.
            request.initialize(usbConn, epBulkIN);
            request.queue(readBuffer, readBuffer.capacity());
            // requestWait returns whichever request on this connection completes, so requests for
            // other endpoints are logged and passed over until this endpoint's one returns.
            UsbRequest retRequest = usbConn.requestWait();
            while (!epBulkIN.equals(retRequest.getEndpoint())) {
                PowaLog.getInstance().logError(TAG, "URB is not our read URB");
                retRequest = usbConn.requestWait();
            }

            // The code takes readBuffer's position as the number of bytes received; a 64-byte
            // packet gives position 64, so 64 bytes are copied and 64 is returned.
            int arrayLength = readBuffer.position();
            System.arraycopy(readBuffer.array(), 0, commandResponse, 0,
                    arrayLength);
            // Resets the position to 0 so the next read starts at the front of the buffer.
            readBuffer.clear();
            request.close();
            return arrayLength;

        } catch (Exception e) {
            request.close();
            PowaLog.getInstance().logError(TAG, e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Only raises the flag; a read already blocked in requestWait keeps the thread alive until it
     * returns.
     */
    public void close() {
        closeCommand = true;
    }
}
