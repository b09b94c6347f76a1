/*
 * Lifecycle of a Connection as reported through getState and listeners.
 */
package com.calbelia.android.powapin.internal.conn;

public enum ConnectionState
{
    DISCONNECTED,
    CONNECTED,
    ERROR,
    CONNECTING
}
