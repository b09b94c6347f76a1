package com.calbelia.android.powapos.common.base;

import android.content.Context;

/**
 * Interface to send an receive data between devices.
 */
public abstract class PowaDeviceConn {
    /**
     * The interface with the implementation methods to send to received data.
     */
    public interface ConnectionEvents{
        /**
         * Called when data has been received.
         */
        void onReceive(byte[] data);

        /**
         * Called when the connection has been opened.
         */
        void onBound();

        /**
         * Called when the connection has been closed.
         */
        void onUnbound();

        /**
         * Called when an error occurred.
         */
        void onError(PowaDeviceConn.Error error);
    }

    /**
     * The available types of errors that can occur.
     */
    public enum Error {
        /**
         * Connection implementations report failures through ConnectionEvents.onError with one of
         * these values instead of throwing.
         */
        CONNECTION_FAILED,
        USB_SENDING_FAILED,
        USB_READING_FAILED,
    }

    /**
     * To listen to the events of the device
     */
    protected ConnectionEvents events;

    /**
     * The context of the host.
     */
    protected Context context;

    /**
     * Constructor to initialize this class with the events and the context.
     */
    public PowaDeviceConn(Context context, ConnectionEvents callbacks) {
        // Subclasses call these events from their own threads, so the callbacks must tolerate
        // being called off the main thread.
        this.events = callbacks;
        this.context = context;
    }

    /**
     * Opens the connection with the device.
     */
    public abstract void bind();

    /**
     * Closes the connection with the device.
     */
    public abstract void unbind();

    /**
     * Returns true if the connection is opened / connected.
     * @return
     */
    public abstract boolean isBound();

    /**
     * Sends the specific data to the connected device.
     * @param data
     */
    public abstract void send(byte[] data);
}
