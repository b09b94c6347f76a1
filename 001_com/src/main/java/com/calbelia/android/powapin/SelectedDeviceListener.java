/*
 * Callback contract that is told which PowaPIN device is now selected.
 */
package com.calbelia.android.powapin;

public interface SelectedDeviceListener {
    void onSelectedDeviceChanged(PowaPINDeviceInfo remoteDevice);
}
