package com.calbelia.android.sdk.powapos.common.communication.usbsocket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * USB watchdog service, started while an accessory is open. When the user removes the application's
 * task, it tells the socket (through PowaUsbBReceiver) so the accessory is closed, then stops.
 */
public class PowaUsbService extends Service {

    public static final String ACTION_TASK_REMOVED = "com.calbelia.powapos.android.usb.ACTION_TASK_REMOVED";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The broadcast is local to the process, so it reaches PowaUsbBReceiver instances and
        // nothing outside the application.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TASK_REMOVED));
        stopSelf();
    }
}
