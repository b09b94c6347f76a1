package com.calbelia.android.sdk.powapos.common.base;

/**
 * A peripheral with a driver that the SDK connects when it is added and disconnects on dispose.
 */
public interface PowaDriver {

    /**
     * Opens the connection; it is complete once the connection state is CONNECTED.
     */
    void connect();

    /**
     * Closes the connection.
     */
    void disconnect();

    /**
     * Returns true while the underlying connection is bound.
     */
    boolean isDriverConnected();

    /**
     * Returns the current connection state of the driver.
     */
    PowaEnums.ConnectionState getConnectionState();
}
