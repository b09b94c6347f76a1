/*
 * Callback contract for one discovery run, reporting its start, each device found, and its finish.
 */
package com.calbelia.android.powapin;

public interface DiscoveryListener {
    void onDiscoveryStarted();
    void onDeviceDiscovered(PowaPINDeviceInfo remoteDevice);
    void onDiscoveryFinished();
}
