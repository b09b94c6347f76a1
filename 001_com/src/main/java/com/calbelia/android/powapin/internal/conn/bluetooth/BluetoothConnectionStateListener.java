package com.calbelia.android.powapin.internal.conn.bluetooth;

/**
 * Observer for Bluetooth connection state changes and errors that
 * are thrown while connecting.
 */
public interface BluetoothConnectionStateListener
{
    /**
     * Is called when establishing a connection failed. Note that this is
     * very platform specific. It could mean many things, from invalid security,
     * to connection unavailable (i.e. nothing there to connect to).
     * 
     * @param connection The connection that failed
     * @param error The cause of the failure
     */
    public void onEstablishConnectionFailed(BluetoothConnection connection, Exception error);

    /**
     * Is called when the state of the connection changes.
     * 
     * @param bluetoothConnection the environment in which this was called, to
     *            query for more information
     * @param connectionState the new state of the socket
     */
    public void onConnectionStateChanged(BluetoothConnection bluetoothConnection, BluetoothConnectionState connectionState);
}
