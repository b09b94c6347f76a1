/*
 * Callback contract that receives the whole current set of available PowaPIN devices.
 */
package com.calbelia.android.powapin;

import java.util.Set;

public interface AvailableDevicesListener {
    void onDevicesChanged(Set<PowaPINDeviceInfo> remoteDevices);
}
