/*
 * Abstract transport for a device link: subclasses implement bind, send, isBound and unbind, and
 * report binding, incoming bytes and failures through the ConnectionEvents callback passed to the
 * constructor.
 */
package com.calbelia.android.powapos.common.base;

import android.content.Context;

public abstract class PowaDeviceConn
{

    public enum Error
    {

        CONNECTION_FAILED,
        USB_SENDING_FAILED,
        USB_READING_FAILED
    }

    public interface ConnectionEvents
    {

        void onBound();

        void onUnbound();

        void onReceive(byte[] data);

        void onError(Error errorType);

    }

    /**
     * Set once in the constructor; subclasses report through it from whichever thread detects the
     * event.
     */
    protected ConnectionEvents events;
    protected Context context;

    public abstract void bind();

    public abstract void send(byte[] data);

    public abstract boolean isBound();

    public abstract void unbind();

    public PowaDeviceConn(Context context, ConnectionEvents events)
    {
        this.events = events;
        this.context = context;
    }

}
