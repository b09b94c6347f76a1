package com.calbelia.android.powapin.internal.conn.bluetooth;

import android.bluetooth.BluetoothAdapter;

public enum BluetoothAdapterState
{
    /**
     * Bluetooth hardware is turned off. Local clients should 
     * immediately attempt graceful disconnection of any remote links.
     */
    OFF,
    /**
     * Bluetooth hardware is turning on. However local clients should 
     * wait for {@link #ON} before attempting to use the adapter.
     */
    TURNING_ON,
    /**
     * Bluetooth hardware is turned on and ready for use.
     */
    ON,
    /**
     * Bluetooth hardware is turning off. Local clients should 
     * immediately attempt graceful disconnection of any remote links.
     */
    TURNING_OFF;

    /**
     * Maps a BluetoothAdapter STATE_* int to this enum. Any other value throws
     * IllegalArgumentException instead of returning null, so callers never get null back.
     */
    public static BluetoothAdapterState fromStateInt(int state)
    {
        switch (state)
        {
            case BluetoothAdapter.STATE_OFF:
                return OFF;
            case BluetoothAdapter.STATE_TURNING_ON:
                return TURNING_ON;
            case BluetoothAdapter.STATE_ON:
                return ON;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return TURNING_OFF;
            default:
                throw new IllegalArgumentException("Unknown state " + state);
        }
    }
}
