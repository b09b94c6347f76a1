package com.calbelia.android.powapin.internal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.powapin.AdapterStateListener;
import com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothAdapterState;

/**
 * Passes Bluetooth adapter state changes between components through a LocalBroadcastManager,
 * inside the app process only.
 */
public final class AdapterStateReceiver extends BroadcastReceiver {

    /**
     * The action and extra names start with the class name so they cannot clash with other apps'
     * or modules' broadcast actions.
     */
    public static final String ACTION_ADAPTER_STATE_CHANGED = AdapterStateReceiver.class.getCanonicalName() +
            "" + ".AdapterStateChanged";

    public static final String EXTRA_ADAPTER_STATE = AdapterStateReceiver.class.getCanonicalName() + "" +
            ".AdapterState";


    private AdapterStateListener listener;

    /**
     * Constructs a new instance of AdapterStateReceiver.
     *
     * @param listener the listener to the broadcast events. this listener will be called whenever
     *                 a broadcast event occurs.
     */
    public AdapterStateReceiver(AdapterStateListener listener) {
        this.listener = listener;
    }

    /**
     * Constructs a new intent filter for this class.
     *
     * @return an intent filter
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_ADAPTER_STATE_CHANGED);

        return intentFilter;
    }

    /**
     * Registers a new adapter state receiver.
     *
     * @param localBroadcastManager the broadcast manager to use to send a broadcast message.
     * @param listener              the listener to the broadcast events. this listener will be
     *                              called whenever a broadcast event occurs.
     * @return the newly created and registered adapter state receiver.
     */
    public static AdapterStateReceiver registerReceiver(LocalBroadcastManager localBroadcastManager,
                                                        AdapterStateListener listener) {
        // The caller owns the returned receiver and must unregister it with the same manager, or
        // the listener keeps being called.
        AdapterStateReceiver receiver = new AdapterStateReceiver(listener);

        localBroadcastManager.registerReceiver(receiver, getIntentFilter());

        return receiver;
    }

    /**
     * Sends an adapter state changed broadcast.
     *
     * @param localBroadcastManager the broadcast manager to use to send a broadcast message.
     * @param state                 the new adapter state.
     * @return the adapter state changed intent sent.
     */
    public static Intent sendAdapterStateChangedBroadcast(LocalBroadcastManager localBroadcastManager,
                                                          BluetoothAdapterState state) {
        Intent intent = getAdapterStateChangedIntent(state);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Constructs an adapter state changed intent.
     *
     * @param state the new adapter state.
     * @return an adapter state changed intent.
     */
    private static Intent getAdapterStateChangedIntent(BluetoothAdapterState state) {
        Intent intent = new Intent(ACTION_ADAPTER_STATE_CHANGED);
        // The state is sent as its enum name and read back with valueOf, so renaming a constant
        // breaks receivers still holding the old name.
        intent.putExtra(EXTRA_ADAPTER_STATE, state.name());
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

        // The filter already limits the action; this check also keeps the receiver from acting on
        // any other intent sent to it.
        if (ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
            String name = intent.getStringExtra(EXTRA_ADAPTER_STATE);
            // valueOf throws if the extra is missing or names no constant, and that exception is
            // raised inside onReceive.
            BluetoothAdapterState state = BluetoothAdapterState.valueOf(name);
            onAdapterStateChanged(state);
        }
    }

    /**
     * Occurs when the Bluetooth adapter state has changed.
     *
     * @param state the new adapter state.
     */
    private void onAdapterStateChanged(BluetoothAdapterState state) {
        listener.onAdapterStateChanged(state);
    }

}
