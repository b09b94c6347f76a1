/*
 * Called with the new state and, where there is one, the ConnectionException behind it.
 */
package com.calbelia.android.powapin.internal.conn;

public interface ConnectionStateListener
{
    void onConnectionStateChanged(Connection connection, ConnectionState newState, ConnectionException exception);
}
