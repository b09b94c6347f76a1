package com.calbelia.android.powapin.internal.conn.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Represents the possible
 * {@link  android.bluetooth.BluetoothDevice#ACTION_BOND_STATE_CHANGED} events.
 */
public enum BluetoothBondState
{
    /**
     * Indicates a {@link android.bluetooth.BluetoothDevice} is not bonded (paired).
     */
    NONE,
    /**
     * Indicates bonding (pairing) with a {@link android.bluetooth.BluetoothDevice} is in progress.
     */
    BONDING,
    /**
     * Indicates a {@link android.bluetooth.BluetoothDevice} is bonded (paired).
     */
    BONDED;

    /**
     * Maps a BluetoothDevice BOND_* int to this enum. Any other value throws
     * IllegalArgumentException rather than returning null, so callers must pass a real bond state.
     */
    public static BluetoothBondState fromBondStateInt(int bondState)
    {
        switch (bondState)
        {
            case BluetoothDevice.BOND_NONE:
                return NONE;
            case BluetoothDevice.BOND_BONDING:
                return BONDING;
            case BluetoothDevice.BOND_BONDED:
                return BONDED;
            default:
                throw new IllegalArgumentException("Unknown bond state " + bondState);
        }
    }
}
