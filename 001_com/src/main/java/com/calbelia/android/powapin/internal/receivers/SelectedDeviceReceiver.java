/*
 * Carries selected-device changes between components through a LocalBroadcastManager. A sender
 * calls sendSelectedDeviceChangedBroadcast, which wraps the device info in an intent under
 * EXTRA_DEVICE. A listener is attached through registerReceiver, which builds a receiver around it
 * and registers it with the filter from getIntentFilter. onReceive checks the action, reads the
 * extra back and hands it to the listener, so a receiver only sees broadcasts sent after it was
 * registered.
 */
package com.calbelia.android.powapin.internal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.powapin.PowaPINDeviceInfo;
import com.calbelia.android.powapin.SelectedDeviceListener;

public final class SelectedDeviceReceiver extends BroadcastReceiver {

    /**
     * Built from the canonical class name so that the action string is specific to this class; the
     * filter and onReceive both match on it.
     */
    public static final String ACTION_SELECTED_DEVICE_CHANGED = SelectedDeviceReceiver.class.getCanonicalName() + "" + ".SelectedDeviceChanged";
    public static final String EXTRA_DEVICE = SelectedDeviceReceiver.class.getCanonicalName() + ".RemoteDevice";

    /**
     * Set once in the constructor; every matching broadcast is forwarded to it.
     */
    private SelectedDeviceListener listener;

    public SelectedDeviceReceiver(SelectedDeviceListener selectedDeviceListener) {
        listener = selectedDeviceListener;
    }

    public static SelectedDeviceReceiver registerReceiver(LocalBroadcastManager broadcastManager, SelectedDeviceListener selectedDeviceListener) {
        SelectedDeviceReceiver receiver = new SelectedDeviceReceiver(selectedDeviceListener);
        broadcastManager.registerReceiver(receiver, getIntentFilter());
        return receiver;
    }

    /**
     * The sent intent is also returned to the caller.
     */
    public static Intent sendSelectedDeviceChangedBroadcast(LocalBroadcastManager broadcastManager, PowaPINDeviceInfo selectedDevice) {
        Intent intent = getSelectedDeviceChangedBroadcastIntent(selectedDevice);
        broadcastManager.sendBroadcast(intent);
        return intent;
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SELECTED_DEVICE_CHANGED);
        return intentFilter;
    }

    private static Intent getSelectedDeviceChangedBroadcastIntent(PowaPINDeviceInfo selectedDevice) {
        Intent intent = new Intent(ACTION_SELECTED_DEVICE_CHANGED);
        intent.putExtra(EXTRA_DEVICE, selectedDevice);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the extra is absent, the listener receives null; an extra of another type fails the
        // cast.
        if (ACTION_SELECTED_DEVICE_CHANGED.equals(intent.getAction())) {
            onSelectedDeviceChanged((PowaPINDeviceInfo) intent.getSerializableExtra(EXTRA_DEVICE));
        }
    }

    private void onSelectedDeviceChanged(PowaPINDeviceInfo selectedDevice) {
        listener.onSelectedDeviceChanged(selectedDevice);
    }

}
