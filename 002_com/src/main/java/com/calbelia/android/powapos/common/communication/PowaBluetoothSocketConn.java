package com.calbelia.android.powapos.common.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.base.PowaLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Hex;

/**
 * The connection type when having a pairing connection with a bluetooth device.
 */
public class PowaBluetoothSocketConn extends PowaDeviceConn {
    /**
     * The prefix for the logging.
     */
    private static String TAG = "PowaBluetoothSocketConn";

    /**
     * The instance of the host.
     */
    Context hostActivity = null;

    /**
     * The last data received from the socket.
     */
    byte[] commandResp;

    /**
     * Returns true when alive.
     */
    boolean taskAlive;

    /**
     * Constructor that sets the socket, context and events.
     * @param context
     * @param socket
     * @param callbacks
     */
    public PowaBluetoothSocketConn(Context context, BluetoothSocket socket, ConnectionEvents callbacks) {
        // taskAlive stays false until the read loop starts after a successful connect.
        super(context, callbacks);
        taskAlive = false;

        hostActivity = context;
        this.socket = socket;
    }

    /**
     * The bluetooth socket
     */
    BluetoothSocket socket;

    /**
     * The input streem and output stream.
     */
    InputStream in;
    OutputStream out;

    /**
     * Connects the socket in a background thread and keeps reading from it until the connection ends.
     */
    @Override
    public void bind() {
        Thread t = new Thread() {
            public void run() {
                try {
                    //Cancel the discovery before connecting.
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Discovery is cancelled first because an ongoing Bluetooth discovery slows or
                    // breaks socket connects.
                    mBluetoothAdapter.cancelDiscovery();

                    // connect blocks, which is why bind runs it on a new thread.
                    socket.connect();
                    in = socket.getInputStream();
                    out = socket.getOutputStream();
                    events.onBound();
                    // registerReceiver loops on this same thread until taskAlive turns false, so
                    // onBound fires before any onReceive.
                    registerReceiver();
                } catch(Exception e) {
                    try{
                        socket.close();
                    } catch (Exception ee) {}
                    // The exception message may be null and is passed to the log as is.
                    PowaLog.getInstance().log(TAG, e.getMessage());
                    taskAlive = false;
                    events.onError(Error.CONNECTION_FAILED);
                }
            }
        };

        t.start();
    }

    /**
     * Returns true when the socket is connected.
     * @return
     */
    @Override
    public boolean isBound() {
        // A socket that was never connected or has been closed reports false here.
        return (socket != null && socket.isConnected());
    }

    /**
     * Writes the specific data to the socket output stream.
     * @param data
     */
    @Override
    public void send(byte[] data) {
        // Sends are silently dropped while not connected; no error event is raised.
        if(socket == null || !socket.isConnected()) {
            return;
        }

        try {
            String hexString = String.valueOf(Hex.encodeHex(data));
            PowaLog.getInstance().log(TAG, "Data: (" + hexString + ") ");

            out.write(data);
            out.flush();
            PowaLog.getInstance().log(TAG, "Data sended.");
        } catch (IOException e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
            // A write failure stops the read loop but does not call onError.
            taskAlive = false;
        }
    }

    /**
     * Closes the socket and calls the events when the socket is closed.
     */
    @Override
    public void unbind() {
        // Clearing taskAlive ends the read loop, and closing the socket also unblocks a pending
        // read.
        taskAlive = false;
        try {
            socket.close();
        } catch (IOException e) {

        }
        // onUnbound fires even if close failed.
        events.onUnbound();
    }

    /**
     * Keeps reading from the socket while alive and passes the received data to the events.
     */
    private void registerReceiver() {
        try {
            taskAlive = true;

            while(taskAlive){
                commandResp = receive();

                // Empty reads give null and are skipped, so onReceive only gets non-empty arrays.
                if(commandResp != null) {
                    PowaLog.getInstance().log(TAG, "Data received.");
                    events.onReceive(commandResp);
                    commandResp = null;
                }
            }
        }
        catch (Exception e) {
            PowaLog.getInstance().log(TAG, "Error received.");
            taskAlive = false;
        }
    }

    /**
     * Reads the input stream and when the data is available, the data will be returned in bytes.
     * @return Returns the data if available, otherwise it will return null.
     */
    private byte[] receive() {
        try {
            // A short pause between reads; it adds up to 15 ms latency to each incoming packet.
            try{ Thread.sleep(15);} catch(Exception e) {e.printStackTrace();}

            // One read returns at most 1024 bytes, so larger messages reach onReceive in several
            // pieces and a piece need not match a message boundary.
            byte[] result = new byte[1024];
            int bytesRead = in.read( result, 0, result.length);

            // A read result of -1 means end of stream, but it only yields null here, so the loop
            // keeps going.
            if( bytesRead <= 0 ){ return null;}

            byte[] received = new byte[bytesRead];
            System.arraycopy(result, 0, received, 0, bytesRead);
            return received;
        } catch (IOException e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
            if (taskAlive) {
                taskAlive = false;
                try {
                    socket.close();
                } catch (IOException ee) {}
                events.onError(Error.CONNECTION_FAILED);
            }
            return null;
        }
    }
}
