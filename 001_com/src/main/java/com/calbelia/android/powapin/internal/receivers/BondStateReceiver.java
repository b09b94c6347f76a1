package com.calbelia.android.powapin.internal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.powapin.BondStateListener;
import com.calbelia.android.powapin.PowaPINDeviceInfo;
import com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothBondState;

/**
 * Tells a listener when the Bluetooth bond state of a PowaPIN device changes, using local
 * broadcasts inside the app.
 */
public final class BondStateReceiver extends BroadcastReceiver {

    public static final String ACTION_BOND_STATE_CHANGED = BondStateReceiver.class.getCanonicalName() +
            "" + ".BondStateChanged";
    /**
     * Unlike the other names here, this one has no empty-string piece in its build, but it still
     * becomes the class name followed by ".RemoteDevice".
     */
    public static final String EXTRA_DEVICE = BondStateReceiver.class.getCanonicalName() +
            ".RemoteDevice";
    public static final String EXTRA_BOND_STATE = BondStateReceiver.class.getCanonicalName() +
            "." + "BondState";

    private BondStateListener listener;

    /**
     * Constructs a new instance of BondStateReceiver.
     *
     * @param listener the listener to the broadcast events. this listener will be called whenever
     *                 a broadcast event occurs.
     */
    public BondStateReceiver(BondStateListener listener) {
        this.listener = listener;
    }

    /**
     * Constructs a new intent filter for this class.
     *
     * @return an intent filter
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_BOND_STATE_CHANGED);

        return intentFilter;
    }

    /**
     * Registers a new bond state receiver.
     *
     * @param localBroadcastManager the broadcast manager to use to send a broadcast message.
     * @param listener              the listener to the broadcast events. this listener will be
     *                              called whenever a broadcast event occurs.
     * @return the newly created and registered bond state receiver.
     */
    public static BondStateReceiver registerReceiver(LocalBroadcastManager localBroadcastManager,
                                                     BondStateListener listener) {
        // The receiver is live once this returns; unregister it with the same manager when the
        // listener goes away.
        BondStateReceiver receiver = new BondStateReceiver(listener);

        localBroadcastManager.registerReceiver(receiver, getIntentFilter());

        return receiver;
    }

    /**
     * Sends a bond state changed broadcast.
     *
     * @param localBroadcastManager the broadcast manager to use to send a broadcast message.
     * @param device                the PowaPIN device.
     * @param state                 the new bond state.
     * @return the bond state changed intent sent.
     */
    public static Intent sendBondStateChangedBroadcast(LocalBroadcastManager localBroadcastManager,
                                                       PowaPINDeviceInfo device, BluetoothBondState
                                                               state) {
        Intent intent = getBondStateChangedIntent(device, state);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Constructs a bond state changed intent.
     *
     * @param device the PowaPIN device.
     * @param state  the new bond state.
     * @return a bond state changed intent.
     */
    private static Intent getBondStateChangedIntent(PowaPINDeviceInfo device, BluetoothBondState
            state) {
        Intent intent = new Intent(ACTION_BOND_STATE_CHANGED);
        // The device goes in as a Serializable extra, and onReceive casts it back to the same
        // type.
        intent.putExtra(EXTRA_DEVICE, device);
        // The bond state is sent by enum name, so the sender and receiver must share the same
        // BluetoothBondState constants.
        intent.putExtra(EXTRA_BOND_STATE, state.name());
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

        if (ACTION_BOND_STATE_CHANGED.equals(action)) {
            // A missing device extra comes through as null and is passed on to the listener.
            PowaPINDeviceInfo remoteDevice = (PowaPINDeviceInfo) intent
                    .getSerializableExtra(EXTRA_DEVICE);
            String name = intent.getStringExtra(EXTRA_BOND_STATE);
            // A missing or unknown state name makes valueOf throw, and the listener is then never
            // called.
            BluetoothBondState state = BluetoothBondState.valueOf(name);
            onBondStateChanged(remoteDevice, state);
        }
    }

    /**
     * Occurs when the Bluetooth bond state of a PowaPIN device has changed.
     *
     * @param device the PowaPIN device.
     * @param state  the new bond state.
     */
    private void onBondStateChanged(PowaPINDeviceInfo device, BluetoothBondState state) {
        listener.onBondStateChanged(device, state);
    }

}
