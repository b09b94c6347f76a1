/*
 * Chooses between a USB host connection and a USB device (accessory) connection, then delegates
 * the PowaDeviceConn calls to it. Until a mode is known, bind starts a UsbModeDetector, and its
 * callback onModeDetected builds the matching socket, sets isStarted, binds it and cancels the
 * detector. Before that, send does nothing and isBound returns false.
 */
package com.calbelia.android.powapos.common.communication.usbsocket;

import android.content.Context;
import android.os.Bundle;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.usbsocket.device.PowaUsbDeviceSocket;
import com.calbelia.android.sdk.powapos.common.communication.usbsocket.host.PowaUsbHostSocket;

public class PowaUsbSocket extends PowaDeviceConn implements UsbModeDetector.ModeDetectorCallback
{
    private UsbModeDetector modeDetector;
    private PowaDeviceConn usbSocket;
    /**
     * Becomes true only once onModeDetected has created usbSocket; bind, send, unbind and isBound
     * all check it before delegating.
     */
    private boolean isStarted;

    public PowaUsbSocket(Context activity, ConnectionEvents connevents) {
        super(activity, connevents);
    }

    @Override
    public void bind()
    {
        // Before detection, bind starts (again) a fresh detector instead of connecting; an earlier
        // detector is cancelled first so that its receivers do not stay registered.
        if(isStarted)
        {
            usbSocket.bind();
        }
        else
        {
            if(modeDetector != null) modeDetector.cancel();
            modeDetector = new UsbModeDetector(context, this);
            // getMode can call onModeDetected before it returns, which is why modeDetector is
            // assigned first: the callback cancels and clears it.
            modeDetector.getMode();
        }
    }

    @Override
    public void send(byte[] data)
    {
        if(isStarted)
        {
            usbSocket.send(data);
        }
    }

    @Override
    public void unbind()
    {
        if(isStarted)
        {
            usbSocket.unbind();
        }
        else
        {
            modeDetector.cancel();
        }
    }

    @Override
    public boolean isBound()
    {
        if(isStarted)
        {
           return usbSocket.isBound();
        }
        else
            return false;
    }

    // UsbModeDetector.ModeDetectorCallback Interface
    // This will be called when the UsbModeDetector instance assign this instance as its listener

    @Override
    public void onModeDetected(int mode, Bundle data)
    {
        if(mode == PowaUsbConstants.DEVICE_MODE)
        {
            // Set before bind so that the bind call below goes to the new socket instead of
            // starting another detector.
            isStarted = true;

            usbSocket = new PowaUsbDeviceSocket(context, events);
            bind();
            modeDetector.cancel();
            modeDetector = null;
        }
        else if(mode == PowaUsbConstants.HOST_MODE)
        {
            isStarted = true;

            // The Bundle keys match the ones filterPowaDevice puts for a matching attached USB
            // device.
            usbSocket = new PowaUsbHostSocket(
                    context,
                    events,
                    data.getInt("Vid"),
                    data.getInt("Pid"),
                    data.getInt("Class"),
                    data.getInt("Subclass"),
                    data.getInt("Protocol"));

            bind();
            modeDetector.cancel();
            modeDetector = null;
        }
        else
        {
            // Reached for USB_FEATURE_NOT_AVAILABLE, which carries a null Bundle; the detector is
            // not cancelled here.
            isStarted = false;
        }
    }
}
