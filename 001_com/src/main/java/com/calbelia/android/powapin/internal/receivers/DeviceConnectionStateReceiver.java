package com.calbelia.android.powapin.internal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.powapin.DeviceConnectionStateListener;
import com.calbelia.android.powapin.PowaPINDeviceInfo;
import com.calbelia.android.powapin.internal.conn.ConnectionState;

/**
 * Tells a listener when a PowaPIN device connects, disconnects or changes connection state, using
 * in-process local broadcasts.
 */
public final class DeviceConnectionStateReceiver extends BroadcastReceiver {

    /**
     * These names share the prefix of this class so they stay separate from the other receivers'
     * actions; EXTRA_DEVICE here matches BondStateReceiver's only by suffix, not by full value.
     */
    public static final String ACTION_CONNECTION_STATE_CHANGED = DeviceConnectionStateReceiver
            .class.getCanonicalName() + ".ConnectionStateChanged";

    public static final String EXTRA_DEVICE = DeviceConnectionStateReceiver.class
            .getCanonicalName() + ".RemoteDevice";

    public static final String EXTRA_CONNECTION_STATE = DeviceConnectionStateReceiver.class
            .getCanonicalName() + "" + ".ConnectionState";

    private DeviceConnectionStateListener listener;

    /**
     * Constructs a new instance of DeviceConnectionStateReceiver.
     *
     * @param listener the listener to the broadcast events. this listener will be called whenever
     *                 a broadcast event occurs.
     */
    public DeviceConnectionStateReceiver(DeviceConnectionStateListener listener) {
        this.listener = listener;
    }

    /**
     * Constructs a new intent filter for this class.
     *
     * @return an intent filter
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_CONNECTION_STATE_CHANGED);

        return intentFilter;
    }

    /**
     * Registers a new device connection state receiver.
     *
     * @param localBroadcastManager the broadcast manager to use to send a broadcast message.
     * @param listener              the listener to the broadcast events. this listener will be
     *                              called whenever a broadcast event occurs.
     * @return the newly created and registered device connection state receiver.
     */
    public static DeviceConnectionStateReceiver registerReceiver(LocalBroadcastManager
                                                                         localBroadcastManager,
                                                                 DeviceConnectionStateListener
                                                                         listener) {
        // Each call makes and registers a new receiver; calling twice with one listener means each
        // event reaches it twice until both are unregistered.
        DeviceConnectionStateReceiver receiver = new DeviceConnectionStateReceiver(listener);

        localBroadcastManager.registerReceiver(receiver, getIntentFilter());

        return receiver;
    }

    /**
     * Sends a connection state changed broadcast.
     *
     * @param localBroadcastManager the broadcast manager to use to send a broadcast message.
     * @param device                the powapin device.
     * @param state                 the new connection state.
     * @return the connection state changed intent sent.
     */
    public static Intent sendConnectionStateChangedBroadcast(LocalBroadcastManager
                                                                     localBroadcastManager,
                                                             PowaPINDeviceInfo device, ConnectionState
                                                                     state) {
        // Returns the intent it sent, so a caller can inspect or resend exactly what went out.
        Intent intent = getConnectionStateChangedIntent(device, state);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Constructs a connection state changed intent.
     *
     * @param device the PowaPIN device.
     * @param state  the new connection state.
     * @return a connection state changed intent.
     */
    private static Intent getConnectionStateChangedIntent(PowaPINDeviceInfo device,
                                                          ConnectionState state) {
        Intent intent = new Intent(ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(EXTRA_DEVICE, device);
        // The state is sent by its enum name and turned back with ConnectionState.valueOf, so
        // renaming a constant breaks the round trip.
        intent.putExtra(EXTRA_CONNECTION_STATE, state.name());
        return intent;
    }

    /**
     * Handles a received broadcast event.
     *
     * @param context the context of the receiver.
     * @param intent  the intent that triggered the event.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only the connection-state action is handled; any other intent delivered here is ignored
        // without notice.
        if (ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            PowaPINDeviceInfo remoteDevice = (PowaPINDeviceInfo) intent
                    .getSerializableExtra(EXTRA_DEVICE);
            String name = intent.getStringExtra(DeviceConnectionStateReceiver.EXTRA_CONNECTION_STATE);
            // valueOf throws IllegalArgumentException on an unknown name and NullPointerException
            // if the extra is missing.
            ConnectionState state = ConnectionState.valueOf(name);
            onConnectionStateChanged(remoteDevice, state);
        }
    }

    /**
     * Occurs when the connection state of the PowaPIN device has changed.
     *
     * @param device the PowaPIN device.
     * @param state  the new connection state.
     */
    private void onConnectionStateChanged(PowaPINDeviceInfo device, ConnectionState state) {
        // The listener is called on the thread that delivers local broadcasts, which for
        // LocalBroadcastManager's sendBroadcast is the main thread.
        listener.onConnectionStateChanged(device, state);
    }

}
