/*
 * Callback contract that receives each Bluetooth adapter state change as a BluetoothAdapterState.
 */
package com.calbelia.android.powapin;

import com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothAdapterState;

public interface AdapterStateListener {
    void onAdapterStateChanged(BluetoothAdapterState state);
}
