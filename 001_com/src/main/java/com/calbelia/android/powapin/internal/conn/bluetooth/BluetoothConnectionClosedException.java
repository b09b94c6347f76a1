package com.calbelia.android.powapin.internal.conn.bluetooth;

import java.io.IOException;

/**
 * Exception that is thrown when a call is performed that is illegal to the state of the Bluetooth Connection.
 */
public class BluetoothConnectionClosedException extends IOException
{

    /**
     * An IOException, so a catch of IOException around write also catches this. write throws it
     * whenever the state is not CONNECTED.
     */
    public BluetoothConnectionClosedException()
    {
    }

    public BluetoothConnectionClosedException(String detailMessage)
    {
        super(detailMessage);
    }

    public BluetoothConnectionClosedException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public BluetoothConnectionClosedException(Throwable throwable)
    {
        super(throwable);
    }
}
