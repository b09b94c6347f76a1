package com.calbelia.android.powapin.internal.conn.bluetooth;

/**
 * Callback interface for actions that need to take place once data is
 * read from the connection. <b>Note that this method will not be
 * called on the UI thread in general, it will be called on a different
 * thread, make sure what happens within this method is not creating any 
 * UI problems.</b>
 */
public interface BluetoothConnectionReadListener
{
    /**
     * Is called whenever any data is processed. You will need to merge the data
     * in a meaningful manner in the correct order yourself.
     * 
     * @param connection The Connection which received the data.
     * @param buffer The data that was received.
     * @param byteOffset Byte offset to begin looking for incoming data.
     * @param bytesRead The number of bytes read.
     */
    public void onRead(BluetoothConnection connection, byte[] buffer, int byteOffset, int bytesRead);
}
