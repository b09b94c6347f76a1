/*
 * Callback contract that reports a PowaPIN device together with its new ConnectionState.
 */
package com.calbelia.android.powapin;

import com.calbelia.android.powapin.internal.conn.ConnectionState;

public interface DeviceConnectionStateListener {
    void onConnectionStateChanged(PowaPINDeviceInfo device, ConnectionState connectionState);
}
