/*
 * Finds a supported Powa USB peer and reports which role the Android side should take. getMode
 * checks attached devices first, then connected accessories, and calls the listener for the first
 * match. If nothing matches it returns without a callback, and the attach receiver repeats the
 * same checks when a device or accessory is attached later. The constructor registers the receiver
 * both with the context and with LocalBroadcastManager, so cancel is needed to remove both
 * registrations.
 */
package com.calbelia.android.powapos.common.communication.usbsocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Iterator;

public class UsbModeDetector
{
    private Context hostActivity;
    private UsbManager usbManager;
    private ModeDetectorCallback listener;
    /**
     * Guards cancel so that a second call does not unregister the receivers again.
     */
    private boolean receiverRegistered;
    PowaUsbReceiver usbEventReceiver;
    
    public UsbModeDetector(Context context, ModeDetectorCallback listener)
    {
        hostActivity = context;
        this.listener = listener;

        // Register our receiver for the arrival/departure of us as well as new devices
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbEventReceiver = new PowaUsbReceiver();
        // Registered with the context, so system USB attach broadcasts arrive, and with
        // LocalBroadcastManager, for the attach intents that PowaPOS.onNewIntent passes on.
        hostActivity.registerReceiver(usbEventReceiver, filter);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(hostActivity);
        localBroadcastManager.registerReceiver(usbEventReceiver, filter);
        receiverRegistered = true;
    }

    public class PowaUsbReceiver extends BroadcastReceiver
    {
        /**
         * Uses the usbManager that getMode stores, so it depends on getMode having run. Each
         * attach runs the same search as getMode and can call the listener again while the
         * detector is not cancelled.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                filterPowaDevice();
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action))
            {
                filterPowaHost();
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
            {
            }
        }
    }

    public void getMode()
    {
        usbManager = (UsbManager)hostActivity.getSystemService(Context.USB_SERVICE);
        // A null manager means the platform offers no USB service; the listener then gets a null
        // Bundle.
        if(usbManager == null)
        {
            listener.onModeDetected(PowaUsbConstants.USB_FEATURE_NOT_AVAILABLE, null);
            return;
        }

        /* 1st we search for any device */
        if(filterPowaDevice()) return;

        /* 2nd we search for any host */
        if(filterPowaHost()) return;
    }

    private boolean filterPowaDevice()
    {
        /* 1st we verify if there are any device available */
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        if(deviceMap.isEmpty()) return false;

        Iterator<UsbDevice> devIter = deviceMap.values().iterator();

        /* 1st we verify the current device is supported device */
        while(devIter.hasNext())
        {
            UsbDevice comingDevice = devIter.next();
            Iterator<PowaUsbConstants.UsbDeviceInfo> devInfoIter = PowaUsbConstants.deviceSupported.iterator();
            while (devInfoIter.hasNext())
            {
                PowaUsbConstants.UsbDeviceInfo devInfo = devInfoIter.next();
                // Only the first entry of Pids is compared, and class, subclass and protocol must
                // match exactly; all three listed entries use 0x00 for these.
                if(comingDevice.getVendorId()       ==  devInfo.Vid &&
                        comingDevice.getProductId()     ==  devInfo.Pids[0] &&
                        comingDevice.getDeviceClass()   ==  devInfo.Class &&
                        comingDevice.getDeviceSubclass()==  devInfo.Subclass&&
                        comingDevice.getDeviceProtocol()==  devInfo.Protocol)
                {
                    /* 2nd we verify the current device has a compatible interface */
                    UsbInterface powaAndroid = comingDevice.getInterface(0);
                    // Only interface 0 is checked, and it must be vendor specific, with class,
                    // subclass and protocol all 0xFF.
                    if( powaAndroid.getInterfaceClass()     == 0xFF &&
                            powaAndroid.getInterfaceSubclass()  == 0xFF &&
                            powaAndroid.getInterfaceProtocol()  == 0xFF)
                    {
                        /* 3rd we save the device info */
                        Bundle data = new Bundle();
                        data.putInt("Vid", comingDevice.getVendorId());
                        data.putInt("Pid", comingDevice.getProductId());
                        data.putInt("Class", comingDevice.getDeviceClass());
                        data.putInt("Subclass", comingDevice.getDeviceSubclass());
                        data.putInt("Protocol", comingDevice.getDeviceProtocol());
                        /* 4th we notify the device was detected */
                        listener.onModeDetected(PowaUsbConstants.HOST_MODE, data);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean filterPowaHost()
    {
        /* 1st we verify if there are any host available */
        UsbAccessory accessoryList[] = usbManager.getAccessoryList();
        // getAccessoryList returns null when no accessory is connected.
        if(accessoryList == null) return false;

        /* 1st we search for compatible accessory in the list */
        for(int i = 0; i < accessoryList.length; i++)
        {
            UsbAccessory comingAccessory = accessoryList[i];
            if(comingAccessory == null) continue;

            Iterator<PowaUsbConstants.UsbHostInfo> hostIter = PowaUsbConstants.hostSupported.iterator();
            while (hostIter.hasNext())
            {
                PowaUsbConstants.UsbHostInfo hostInfo = hostIter.next();
                // Only the manufacturer string is compared; the Model from the table is sent in
                // the Bundle but never matched.
                if(comingAccessory.getManufacturer().equals(hostInfo.Manufacturer))
                {
                    Bundle data = new Bundle();
                    data.putString("Manufacturer", hostInfo.Manufacturer);
                    data.putString("Model", hostInfo.Model);
                    // A connected accessory means Android is on the USB device side, so this
                    // reports DEVICE_MODE.
                    listener.onModeDetected(PowaUsbConstants.DEVICE_MODE, data);
                    return true;
                }
            }
        }
        return false;
    }

    public void cancel()
    {
        if(receiverRegistered)
        {
            // Removes both registrations made in the constructor; after this, attach broadcasts no
            // longer reach the listener.
            hostActivity.unregisterReceiver(usbEventReceiver);
            LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(hostActivity);
            localBroadcastManager.unregisterReceiver(usbEventReceiver);
            receiverRegistered = false;
        }
    }

    interface ModeDetectorCallback
    {
        /**
         * mode is HOST_MODE, DEVICE_MODE or USB_FEATURE_NOT_AVAILABLE, and data is null for the
         * last of these.
         */
        void onModeDetected(int mode, Bundle data);
    }
}
