/*
 * Unchecked exception for a requested protocol that the manager does not accept, so callers are
 * not forced to catch it. AndroidConnectionManager throws it for every protocol except its single
 * supported one.
 */
package com.calbelia.android.powapin.internal.conn;

public class ProtocolNotSupportedException extends RuntimeException
{
    public ProtocolNotSupportedException()
    {
    }

    public ProtocolNotSupportedException(String detailMessage)
    {
        super(detailMessage);
    }

    public ProtocolNotSupportedException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public ProtocolNotSupportedException(Throwable throwable)
    {
        super(throwable);
    }
}
