package com.calbelia.android.powapin.internal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.powapin.AvailableDevicesListener;
import com.calbelia.android.powapin.PowaPINDeviceInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Passes the current set of found PowaPIN devices to a listener through local broadcasts.
 */
public final class AvailableDevicesReceiver extends BroadcastReceiver {

    /**
     * These names start with DiscoveryReceiver's class name, not this class's, so any sender or
     * filter has to use these constants rather than build the string again.
     */
    public static final String ACTION_DEVICES_CHANGED = DiscoveryReceiver.class.getCanonicalName() + "" +
            ".DevicesChanged";

    public static final String EXTRA_DEVICES = DiscoveryReceiver.class.getCanonicalName() + "" +
            ".Devices";

    private final AvailableDevicesListener listener;

    /**
     * Constructs a new instance of AvailableDevicesReceiver.
     *
     * @param listener the listener to the broadcast events. this listener will be called whenever
     *                 a broadcast event occurs.
     */
    public AvailableDevicesReceiver(AvailableDevicesListener listener) {
        this.listener = listener;
    }

    /**
     * Constructs a new intent filter for this class.
     *
     * @return an intent filter
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_DEVICES_CHANGED);

        return intentFilter;
    }

    /**
     * Registers a available devices receiver.
     *
     * @param localBroadcastManager the broadcast manager to use to send a broadcast message.
     * @param listener              the listener to the broadcast events. this listener will be
     *                              called whenever a broadcast event occurs.
     * @return the newly created and registered available devices receiver.
     */
    public static AvailableDevicesReceiver registerReceiver(LocalBroadcastManager localBroadcastManager,
                                                            AvailableDevicesListener listener) {
        AvailableDevicesReceiver receiver = new AvailableDevicesReceiver(listener);
        localBroadcastManager.registerReceiver(receiver, getIntentFilter());
        return receiver;
    }

    /**
     * Sends a PowaPIN devices changed broadcast.
     *
     * @param localBroadcastManager the broadcast manager to use to send a broadcast message.
     * @param devices               the list of devices found.
     * @return the devices changed intent sent.
     */
    public static Intent sendDevicesChangedBroadcast(LocalBroadcastManager localBroadcastManager,
                                                     Set<PowaPINDeviceInfo> devices) {
        Intent intent = getDevicesChangedIntent(devices);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Constructs a devices changed intent.
     *
     * @param devices the list of devices found.
     * @return devices changed intent.
     */
    private static Intent getDevicesChangedIntent(Set<PowaPINDeviceInfo> devices) {
        // Copies into a HashSet because putExtra needs a Serializable, and the caller's Set type
        // may not be one; later changes to the caller's set do not reach the intent.
        HashSet<PowaPINDeviceInfo> devicesSet = new HashSet<>();
        devicesSet.addAll(devices);

        Intent intent = new Intent(ACTION_DEVICES_CHANGED);
        intent.putExtra(EXTRA_DEVICES, devicesSet);
        return intent;
    }

    /**
     * Gets the list of devices from the intent.
     *
     * @param intent the intent to get the list of devices from.
     * @return the list of devices.
     */
    private static HashSet<PowaPINDeviceInfo> getRemoteDevices(Intent intent) {
        // The cast is unchecked; a missing extra gives null, and that null is handed to the
        // listener unchanged.
        return (HashSet<PowaPINDeviceInfo>) intent.getSerializableExtra(EXTRA_DEVICES);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_DEVICES_CHANGED.equals(action)) {
            HashSet<PowaPINDeviceInfo> remoteDevices = getRemoteDevices(intent);
            onDevicesChanged(remoteDevices);
        }
    }

    /**
     * Occurs when the set of available devices has changed.
     *
     * @param devices the list of devices found.
     */
    private void onDevicesChanged(Set<PowaPINDeviceInfo> devices) {
        listener.onDevicesChanged(devices);
    }

}
