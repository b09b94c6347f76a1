package com.calbelia.android.powapin.internal.conn.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

/**
 * Wrapper around a {@link BluetoothSocket} that closes the socket at most once
 * and owns the {@link BluetoothConnection} built on it.
 */
public final class SafeBluetoothSocket 
{
    private static final String LOG_TAG = SafeBluetoothSocket.class.getSimpleName();
    
    /**
     * Package-private fields, read directly by BluetoothConnection's threads.
     */
    final BluetoothSocket socket;
    
    final boolean secure;
    
    final BluetoothConnection connection;
    
    /**
     * Guarded by this through close().
     */
    boolean closed;

    

    /**
     * 
     * @param socket The socket that backs this class up
     * @param secure If the socket is secure
     */
    public SafeBluetoothSocket(BluetoothSocket socket, boolean secure)
    {
        this.socket = socket;
        this.secure = secure;
        // Each socket owns exactly one BluetoothConnection, built here. Its Handler requires the
        // calling thread to have a Looper, which applies to both factory methods too.
        this.connection = new BluetoothConnection(this);
    }
    
    /**
     * @return If insecure sockets are supported for this platform (Android Level).
     */
    public static boolean insecureSocketsSupported()
    {
        // GINGERBREAD_MR1 is API level 10.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }
    
    /**
     * Create the RFCOMM {@link BluetoothSocket} socket to establish an
     * insecure connection with the BluetoothDevice. Insecure connections are supported for Devices running API 10 and newer;
     * on older platforms a secure socket is created instead.
     */
    @SuppressLint("NewApi")
    public static SafeBluetoothSocket createInsecureRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid) throws IOException
    {
        if (insecureSocketsSupported())
        {
            BluetoothSocket socket = device //
                    .createInsecureRfcommSocketToServiceRecord(uuid);
            return new SafeBluetoothSocket(socket, false);
        }
        // Falls back to a secure socket, so isSecure() then reports true.
        return createRfcommSocketToServiceRecord(device, uuid);
    }
    
    /**
     * Create the RFCOMM {@link BluetoothSocket} socket to establish an
     * secured connection with the BluetoothDevice.
     */
    public static SafeBluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid) throws IOException
    {
        BluetoothSocket socket = device //
                .createRfcommSocketToServiceRecord(uuid);
        return new SafeBluetoothSocket(socket, true);
    }
    
    public synchronized void close() throws IOException
    {
        // Later calls return without touching the socket, so the cancel paths and the
        // connect-failure path can each close without error.
        if (closed) return;
        
        closed = true;
        socket.close();
    }

    public boolean isSecure()
    {
        return secure;
    }
    
    public BluetoothConnection openConnection()
    {
        // Returns the same instance on every call and does not connect; call connect() on it.
        return this.connection;
    }

    public BluetoothDevice getRemoteDevice()
    {
        return this.socket.getRemoteDevice();
    }

}
