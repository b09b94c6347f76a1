package com.calbelia.android.sdk.powapos;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.ArrayList;

/**
 * PowaPOSSingleton allows you to access the POS functionality from any activity
 * in your app. Use getSingleton() to obtain the single instance and create()
 * to initialise it.
 */
public class PowaPOSSingleton extends PowaPOS {

    /**
     * The single instance of PowaPOSSingleton
     */
    private static PowaPOSSingleton singleton = null;

    /**
     * Boolean to hold whether the singleton has been created yet
     */
    private boolean created = false;

    /**
     * You cannot call this constructor. Use getSingleton() instead to return
     * the single instance of PowaPOSSingleton.
     */
    protected PowaPOSSingleton() {
        // prevent from creating with new()
    }

    /**
     * PowaPOSSingleton instance is accessed using getSingleton() method.
     *
     * @return The single instance of PowaPOSSingleton
     */
    public static PowaPOSSingleton getSingleton() {
        if (singleton == null) {
            singleton = new PowaPOSSingleton();
        }
        return singleton;
    }

    /**
     * Initialises the single instance of PowaPOSSingleton.
     *
     * @param context                   A context reference
     * @param peripheralExternalEvents  A PowaPOSCallback to receive POS
     *                                  peripheral events.
     */
    public void create(Context context, PowaPOSCallback peripheralExternalEvents) {
        if (context == null) {
            throw new PowaException("PowaPOS", "The context cannot be null.");
        }

        this.context = context;
        this.externalCallback = peripheralExternalEvents;

        if (!created) {
            this.peripherals = new ArrayList<>();
            PowaPOSCallbackIntMgr.getInstance().addListener(this.internalCallback);
        }

        created = true;
    }

    /**
     * Dispose of the single instance.
     */
    @Override
    public void dispose() {
        super.dispose();

        created = false;
    }

}
