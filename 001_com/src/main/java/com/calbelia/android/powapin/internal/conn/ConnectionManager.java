/*
 * Opens device connections by protocol name and reports which protocols it accepts.
 * ProtocolNotSupportedException is unchecked, so listing it in the throws clause only documents
 * it.
 */
package com.calbelia.android.powapin.internal.conn;

import com.calbelia.android.powapin.PowaPINDeviceInfo;

import java.util.Set;

public interface ConnectionManager
{
    Connection openDeviceConnection(PowaPINDeviceInfo deviceInfo, String protocol)
            throws ConnectionException, ProtocolNotSupportedException;

    Connection openDeviceConnection(PowaPINDeviceInfo deviceInfo, String protocol, boolean autoConnect)
            throws ConnectionException, ProtocolNotSupportedException;

    Set<String> getSupportedProtocols();
}
