package com.calbelia.android.powapin.internal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.powapin.DiscoveryListener;
import com.calbelia.android.powapin.PowaPINDeviceInfo;

/**
 * A class used to handle interaction between the discovery and the client.
 */
public final class DiscoveryReceiver extends BroadcastReceiver {

    //Constants
    public static final String ACTION_DEVICE_DISCOVERED = DiscoveryReceiver.class.getCanonicalName() + "" + ".DeviceDiscovered";
    /**
     * As in DeviceOperationReceiver, the empty literal does not change the value, and the
     * class-name prefix keeps these actions unique on a shared manager.
     */
    public static final String ACTION_DISCOVERY_STARTED = DiscoveryReceiver.class.getCanonicalName() + "" + ".DiscoveryStarted";
    public static final String ACTION_DISCOVERY_FINISHED = DiscoveryReceiver.class.getCanonicalName() + "" + ".DiscoveryFinished";
    /**
     * This key has the same text as DeviceOperationReceiver.EXTRA_DEVICE apart from the class-name
     * prefix. The two are therefore not interchangeable.
     */
    public static final String EXTRA_DEVICE = DiscoveryReceiver.class.getCanonicalName() + ".RemoteDevice";

    //Callback variable
    private DiscoveryListener listener;

    /**
     * Constructor
     *
     * @param listener DiscoveryListener object that will be used to receive broadcasts
     */
    public DiscoveryReceiver(DiscoveryListener listener) {
        // A null listener only fails in onReceive, when the first discovery broadcast is
        // delivered.
        this.listener = listener;
    }

    /**
     * Returns the intent filter for the receiver.
     *
     * @return the intent filter for the receiver.
     */
    public static IntentFilter getIntentFilter() {
        // The three actions added here are exactly the ones onReceive dispatches on. Keep the two
        // in step.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DEVICE_DISCOVERED);
        filter.addAction(ACTION_DISCOVERY_STARTED);
        filter.addAction(ACTION_DISCOVERY_FINISHED);
        return filter;
    }

    /**
     * Registers and returns a BroadcastReceiver with the given listener and the given BroadcastManager.
     *
     * @param listener              Callback object to be registered
     * @param localBroadcastManager BroadcastManager to register the receiver with
     * @return DiscoveryReceiver
     */
    public static DiscoveryReceiver registerReceiver(LocalBroadcastManager localBroadcastManager, DiscoveryListener listener) {
        // The caller must unregister the returned receiver from the same manager. Until then the
        // manager holds the listener.
        DiscoveryReceiver receiver = new DiscoveryReceiver(listener);
        localBroadcastManager.registerReceiver(receiver, getIntentFilter());
        return receiver;
    }

    /**
     * Sends a broadcast of the device discovered and returns the intent of the discovered device.
     *
     * @param localBroadcastManager BroadcastManager to send the broadcast with
     * @param device                PowaPINDeviceInfo object to be sent
     * @return Intent
     */
    public static Intent sendDeviceDiscoveredBroadcast(LocalBroadcastManager localBroadcastManager, PowaPINDeviceInfo device) {
        // The device is stored as a Serializable extra, and onReceive casts it back to
        // PowaPINDeviceInfo.
        Intent intent = getDeviceDiscoveredIntent(device);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Sends a broadcast of the discovery started event and returns the intent sent.
     *
     * @param localBroadcastManager BroadcastManager to send the broadcast with
     * @return Intent
     */
    public static Intent sendDiscoveryStartedBroadcast(LocalBroadcastManager localBroadcastManager) {
        Intent intent = getDiscoveryStartedIntent();
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Sends a broadcast of the discovery finished event and returns the intent sent.
     *
     * @param localBroadcastManager BroadcastManager to send the broadcast with
     * @return Intent
     */
    public static Intent sendDiscoveryFinishedBroadcast(LocalBroadcastManager localBroadcastManager) {
        Intent intent = getDiscoveryFinishedIntent();
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Gets the intent for device discovery operations with the specified device
     *
     * @param device PowaPINDeviceInfo object to be included in the intent
     * @return Intent
     */
    private static Intent getDeviceDiscoveredIntent(PowaPINDeviceInfo device) {
        Intent intent = new Intent(ACTION_DEVICE_DISCOVERED);
        intent.putExtra(EXTRA_DEVICE, device);
        return intent;
    }

    /**
     * Gets the intent for device discovery started event
     *
     * @return Intent
     */
    private static Intent getDiscoveryStartedIntent() {
        return new Intent(ACTION_DISCOVERY_STARTED);
    }

    /**
     * Gets the intent for device discovery finished event
     *
     * @return Intent
     */
    private static Intent getDiscoveryFinishedIntent() {
        return new Intent(ACTION_DISCOVERY_FINISHED);
    }

    /**
     * Delivery comes through LocalBroadcastManager, so this runs on the main thread and the
     * listener callbacks should return quickly.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_DEVICE_DISCOVERED.equals(intent.getAction())) {
            // The device is passed to the listener without a null check, so a discovered broadcast
            // with no device extra reports null.
            PowaPINDeviceInfo device = (PowaPINDeviceInfo) intent.getSerializableExtra(EXTRA_DEVICE);
            onDeviceDiscovered(device);
        } else if (ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            onDiscoveryStarted();
        } else if (ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            onDiscoveryFinished();
        }
    }

    /**
     * Method that is called when a device is discovered
     *
     * @param device The device discovered
     */
    private void onDeviceDiscovered(PowaPINDeviceInfo device) {
        listener.onDeviceDiscovered(device);
    }

    /**
     * Method that is called when discovery begins
     */
    private void onDiscoveryStarted() {
        listener.onDiscoveryStarted();
    }

    /**
     * Method that is called when discovery finishes
     */
    private void onDiscoveryFinished() {
        listener.onDiscoveryFinished();
    }

}
