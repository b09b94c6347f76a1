/*
 * Callback contract that reports a remote device together with its new Bluetooth bond state.
 */
package com.calbelia.android.powapin;

import com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothBondState;

public interface BondStateListener {
    void onBondStateChanged(PowaPINDeviceInfo remoteDevice, BluetoothBondState bondState);
}
