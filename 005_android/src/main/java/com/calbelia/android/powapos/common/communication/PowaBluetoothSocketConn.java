/*
 * Bluetooth transport for the device protocol. bind connects an already created socket on a
 * background thread and reports onBound; that same thread then keeps polling the input stream and
 * hands each burst of available bytes to onReceive until a flag is cleared. send writes directly
 * on the caller's thread. The taskAlive flag is shared by the poll loop, send, unbind and the
 * error paths, and clearing it ends the loop.
 */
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

public class PowaBluetoothSocketConn extends PowaDeviceConn
{

    private static String TAG = "PowaBluetoothSocketConn";
    /**
     * True only while the receive loop runs; it is set in registerReceiver and cleared by unbind,
     * by failed writes and by read or connect errors.
     */
    boolean taskAlive;

    Context hostActivity = null;

    BluetoothSocket socket;
    
    InputStream in;
    OutputStream out;

    public PowaBluetoothSocketConn(Context context, BluetoothSocket socket, ConnectionEvents events)
    {
        super(context, events);
        this.taskAlive = false;
        this.hostActivity = context;
        this.socket = socket;
    }

    byte[] commandResp;

    @Override
    public void bind()
    {
        Thread bindBluetoothTask = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Discovery is cancelled first because an ongoing scan slows the blocking
                    // connect.
                    mBluetoothAdapter.cancelDiscovery();
                    socket.connect();
                    in = socket.getInputStream();
                    out = socket.getOutputStream();
                    events.onBound();
                    // This call does not return until the loop ends, so the bind thread becomes
                    // the receive thread.
                    registerReceiver();
                }
                catch (Exception ex)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (Exception ioex)
                    {

                    }
                    PowaLog.getInstance().log(TAG, ex.getMessage());
                    taskAlive = false;
                    events.onError(Error.CONNECTION_FAILED);
                }

            }

        };
        bindBluetoothTask.start();
    }

    public boolean isBound()
    {
        return socket != null && socket.isConnected();
    }

    public void send(byte[] data)
    {
        // Writes made before binding or after the link drops are discarded without any callback.
        if (socket == null || !socket.isConnected())
        {
            return;
        }
        try
        {
            String hexData = String.valueOf(Hex.encodeHex(data));
            PowaLog.getInstance().log(TAG, "Data: (" + hexData + ") ");
            out.write(data);
            out.flush();
            PowaLog.getInstance().log(TAG, "Data sended.");
        }
        catch (IOException ex)
        {
            PowaLog.getInstance().log(TAG, ex.getMessage());
            // Clearing the flag stops the receive loop, but no onError is raised for a failed
            // write.
            taskAlive = false;
        }
    }

    public void unbind()
    {
        // The flag is cleared before closing because closing makes the pending poll throw, and
        // receive only raises onError while the flag is still set.
        taskAlive = false;
        try
        {
            socket.close();
        }
        catch (IOException ex)
        {

        }
        events.onUnbound();
    }

    private void registerReceiver()
    {
        try
        {
            taskAlive = true;
            while (taskAlive)
            {
                commandResp = receive();
                if (commandResp != null)
                {
                    PowaLog.getInstance().log(TAG, "Data received.");
                    events.onReceive(commandResp);
                    commandResp = null;
                }
            }
        }
        catch (Exception e)
        {
            PowaLog.getInstance().log(TAG, "Error received.");
            taskAlive = false;
        }
    }

    private byte[] receive()
    {
        try
        {
            // Returns null when nothing is waiting, so the loop spins without blocking.
            if (in.available() <= 0)
            {
                return null;
            }
            byte[] packetBytes = new byte[in.available()];
            // read may return fewer bytes than available reported, so only readCounter bytes are
            // copied; for example, 12 bytes read into a 20-byte buffer yield a 12-byte array.
            int readCounter = in.read(packetBytes, 0, packetBytes.length);
            if (readCounter <= 0)
            {
                return null;
            }
            byte[] received = new byte[readCounter];
            System.arraycopy(packetBytes, 0, received, 0, received.length);
            return received;
        }
        catch (IOException ex)
        {
            PowaLog.getInstance().log(TAG, ex.getMessage());
            if (taskAlive)
            {
                taskAlive = false;
                try
                {
                    socket.close();
                }
                catch (IOException e) {}
                events.onError(Error.CONNECTION_FAILED);
            }
            return null;
        }
    }

}
