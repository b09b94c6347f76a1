/*
 * Static factory for the package-private AndroidConnectionManager. Each call returns a new
 * instance.
 */
package com.calbelia.android.powapin.internal.conn;

public final class ConnectionManagers
{
    private ConnectionManagers() {}

    public static ConnectionManager newDefaultConnectionManager()
    {
        return new AndroidConnectionManager();
    }
}
