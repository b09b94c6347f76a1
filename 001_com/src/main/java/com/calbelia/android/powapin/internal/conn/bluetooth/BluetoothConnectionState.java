/*
 * Order matters: BluetoothConnection sends states by ordinal and rebuilds them with values().
 */
package com.calbelia.android.powapin.internal.conn.bluetooth;

public enum BluetoothConnectionState 
{
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
