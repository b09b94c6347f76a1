package com.calbelia.android.sdk.powapos.common.communication.usbsocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the local broadcast that PowaUsbService sends when the application's task is removed.
 */
public class PowaUsbBReceiver extends BroadcastReceiver {

    /**
     * Invoked once for each task-removed broadcast that the receiver gets.
     */
    public interface Callback {
        void onTaskRemoved();
    }

    private Callback callback;

    /**
     * Private so that every receiver is made through create and is therefore registered.
     */
    private PowaUsbBReceiver(Callback callback) {
        this.callback = callback;
    }

    /**
     * Creates a receiver and registers it for the service's task-removed broadcast.
     */
    public static PowaUsbBReceiver create(Callback callback, LocalBroadcastManager manager) {
        PowaUsbBReceiver receiver = new PowaUsbBReceiver(callback);
        // Registered with a LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive; release must be given the same manager.
        manager.registerReceiver(receiver, new IntentFilter(PowaUsbService.ACTION_TASK_REMOVED));
        return receiver;
    }

    /**
     * Unregisters a receiver made by create; null is ignored.
     */
    public static void release(PowaUsbBReceiver receiver, LocalBroadcastManager manager) {
        if (receiver != null) {
            manager.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null callback turns the receiver into a no-op.
        if (callback != null) {
            callback.onTaskRemoved();
        }
    }
}
