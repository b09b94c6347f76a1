/*
 * Holds a table of driver class names and builds a PowaPIN from it. A subclass fills the options
 * in createSDK, then calls setupSDK. setupSDK creates the server and PED drivers by reflection
 * from those names, builds PowaPIN with them, and starts initialization with the SDK callback. A
 * driver that cannot be created becomes null rather than an error, and a null PED driver makes
 * PowaPIN report onInitialized at once. getSDK returns null until setupSDK has run.
 */
package com.calbelia.android.sdk.powapin;

import android.content.Context;

import com.calbelia.android.sdk.powapin.core.ped.PowaPED;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallback;
import com.calbelia.android.sdk.powapin.core.server.PowaServer;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallback;

import java.lang.reflect.Constructor;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Configuration template.
 */
abstract class PowaPINConfig {

    protected static final String TAG = "PowaConfig";

    public static final String PED_CLASS_PATH = "ped";
    public static final String SERVER_CLASS_PATH = "server";

    protected Context context;
    protected PowaPIN powaPIN;
    protected PowaPINCallback sdkCallback;
    protected PowaPEDCallback pedCallback;
    protected PowaServerCallback serverCallback;

    /**
     * Both keys exist from the start because the assets parser only overwrites keys already
     * present in this table; a new option must be added here to be read from XML.
     */
    protected Dictionary<String, String> options = new Hashtable<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(PED_CLASS_PATH, "");
            put(SERVER_CLASS_PATH, "");
        }
    };

    public enum Loaded {
        SUCCESS,
        ERROR
    }

    public PowaPINConfig(Context context, PowaPINCallback sdkCallback, PowaPEDCallback pedCallback, PowaServerCallback serverCallback) {
        this.context = context;
        this.sdkCallback = sdkCallback;
        this.pedCallback = pedCallback;
        this.serverCallback = serverCallback;
    }

    /**
     * Create SDK.
     */
    public abstract void createSDK();

    /**
     * Returns PowaPINSDK instance.
     *
     * @return PowaPINSDK.
     */
    public PowaPIN getSDK() {
        return this.powaPIN;
    }

    public String getOption(String option) {
        return this.options.get(option);
    }

    protected void setupSDK() {
        // Create drivers.
        PowaServer serverDriver = null;
        PowaPED pedDriver = null;

        // The casts pass null through unchanged, but a named class that is not a PowaServer or
        // PowaPED throws ClassCastException, which the assets subclass reports as an SDK
        // initialization error.
        String driverClazz = getOption(SERVER_CLASS_PATH);
        serverDriver = (PowaServer)createServerDriver(driverClazz, this.serverCallback);

        driverClazz = getOption(PED_CLASS_PATH);
        pedDriver = (PowaPED)createPEDDriver(driverClazz, this.pedCallback);

        // Create PowaPIN.
        this.powaPIN = new PowaPIN(this.context, pedDriver, serverDriver);

        // Initialize.
        this.powaPIN.initializeSDK(this.sdkCallback);
    }

    protected Object createServerDriver(String serverDriverClazz, PowaServerCallback serverCallback) {
        Object serverDriver = null;
        // Any failure here becomes a null driver: a class that is not found, a missing (Context,
        // PowaServerCallback) constructor, or an exception from that constructor.
        try {
            Class<?> serverDriverClazzFrom = Class.forName(serverDriverClazz);
            Constructor<?> serverDriverCtor = serverDriverClazzFrom.getConstructor(Context.class, PowaServerCallback.class);
            serverDriver = serverDriverCtor.newInstance(context, serverCallback);
        } catch (Exception ex) {
            serverDriver = null;
        }

        return serverDriver;
    }

    protected Object createPEDDriver(String pedDriverClazz, PowaPEDCallback pedCallback) {
        Object pedDriver = null;
        // The PED driver needs a public (Context, PowaPEDCallback) constructor; otherwise null is
        // returned and PowaPIN starts without a PED.
        try {
            Class<?> pedDriverClazzFrom = Class.forName(pedDriverClazz);
            Constructor<?> pedDriverCtor = pedDriverClazzFrom.getConstructor(Context.class, PowaPEDCallback.class);
            pedDriver = pedDriverCtor.newInstance(context, pedCallback);
        } catch (Exception ex) {
            pedDriver = null;
        }

        return pedDriver;
    }
}
