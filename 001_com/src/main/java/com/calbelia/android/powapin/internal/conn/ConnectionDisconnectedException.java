/*
 * Checked connection failure for a link that has been disconnected. All constructors pass straight
 * to ConnectionException.
 */
package com.calbelia.android.powapin.internal.conn;

import com.calbelia.android.powapin.Strings;

public class ConnectionDisconnectedException extends ConnectionException
{

    public ConnectionDisconnectedException()
    {
    }

    public ConnectionDisconnectedException(String detailMessage)
    {
        super(detailMessage);
    }

    /**
     * Takes its message from Strings.getValue(), so passing null throws a NullPointerException.
     */
    public ConnectionDisconnectedException(Strings message)
    {
        super(message.getValue());
    }

    public ConnectionDisconnectedException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public ConnectionDisconnectedException(Throwable throwable)
    {
        super(throwable);
    }
}
