package com.calbelia.android.sdk.powapos.common.base;

/**
 * Enums shared by the drivers of this SDK.
 */
public class PowaEnums {

    /**
     * The connection state of a driver
     */
    public enum ConnectionState {
        /**
         * CONNECTING covers the time between starting a connection and the driver being ready.
         */
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
}
