/*
 * Chooses and builds the Connection for a device and protocol. Only "SecureBluetoothProtocol" is
 * accepted. Each successful call makes a new AndroidConnection and, unless asked not to, starts
 * connecting it before returning it.
 */
package com.calbelia.android.powapin.internal.conn;

import com.calbelia.android.powapin.PowaPINDeviceInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class AndroidConnectionManager implements ConnectionManager
{
    /**
     * Built once when the class loads and then wrapped as unmodifiable, so callers of
     * getSupportedProtocols get an UnsupportedOperationException if they try to change it.
     */
    private static final Set<String> SUPPORTED_PROTOCOLS;

    static
    {
        Set<String> supportedProtocols = new HashSet<String>();
        supportedProtocols.add("SecureBluetoothProtocol");
        SUPPORTED_PROTOCOLS = Collections.unmodifiableSet(supportedProtocols);
    }


    AndroidConnectionManager()
    {
        // do nothing
    }

    @Override
    public Connection openDeviceConnection(PowaPINDeviceInfo deviceInfo, String protocol)
            throws ConnectionException
    {
        // Defaults autoConnect to true, so this overload returns a connection that has already
        // tried to connect.
        return openDeviceConnection(deviceInfo, protocol, true);
    }

    @Override
    public Connection openDeviceConnection(PowaPINDeviceInfo deviceInfo, String protocol, boolean autoConnect)
            throws ConnectionException
    {
        // Compares against the literal with equals, so a null protocol is rejected here instead of
        // causing a NullPointerException.
        if (!"SecureBluetoothProtocol".equals(protocol))
        {
            throw new ProtocolNotSupportedException("The protocol " + protocol + " is not supported");
        }

        Connection connection = new AndroidConnection(deviceInfo);

        // If connect throws a ConnectionException, it propagates and the new connection is never
        // returned to the caller.
        if (autoConnect) connection.connect();

        return connection;
    }

    @Override
    public Set<String> getSupportedProtocols()
    {
        return SUPPORTED_PROTOCOLS;
    }
}
