package com.calbelia.android.sdk.powapin.drivers.ped.powapin;

import android.content.Context;

import com.calbelia.android.powapin.PowaPinService;

/**
 * Interface for a Connection Mode
 */

public interface PowaPinConnMode {
    /**
     * Searches Devices
     *
     * @param context context
     * @param service service
     */
    void searchForDevices(Context context, PowaPinService service);


    /**
     * On Pause Activity
     *
     * @param context context
     */
    void onPause(Context context);
}
