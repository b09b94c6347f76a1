package com.calbelia.android.powapos.common.communication.usbsocket;

import java.util.ArrayList;

/**
 * Shared USB constants and the static tables of supported devices and accessory hosts.
 */
public class PowaUsbConstants {


    public final static String ACTION_USB_PERMISSION = "com.calbelia.usb.ACTION_USB_PERMISSION";

    /*
     * To check the available devices on the .xml, you must call:
     *
     * UsbDevice mUsbDevice;
     * UsbManager mUsbManager = (UsbManager) getSystemService(UsbManager.class);
     * String str = mUsbManager.getDeviceList().values().toString();
     *
     * To do that, you have to be connected at the moment you make the call.
     *
     */

    public final static int CLOSING_SENDER_THREAD = 0;
    /**
     * Message codes; 4 and 6 are unused here.
     */
    public final static int MCU_DATA_AVAILABLE = 1;
    public final static int ERROR_SENDING_COMMAND = 2;
    public final static int RESPONSE_TIMEOUT = 3;
    public final static int CLOSING_READER_THREAD = 5;
    public final static int ERROR_READING_THREAD = 7;
    /**
     * Passed with a null bundle when no UsbManager exists.
     */
    public final static int USB_FEATURE_NOT_AVAILABLE = -1;

    /**
     * HOST_MODE means a matching USB device was found, so this side acts as host; DEVICE_MODE
     * means a matching accessory host was found.
     */
    public final static int HOST_MODE = 0;
    public final static int DEVICE_MODE = 1;

    /**
     * Matching only reads Pids[0], so extra product IDs in an entry are never matched.
     */
    public static ArrayList<UsbDeviceInfo> deviceSupported;
    public static ArrayList<UsbHostInfo> hostSupported;

    static {
        deviceSupported = new ArrayList<UsbDeviceInfo>();
        /* Here you can add the divers supported but remember that the usb-device-filter .xml only filters the interfaces
         * that are written on that file. So if you add another class, subclass or protocol you have to add it there too
         * If you don't, your app wont detect them.
         */
        // Powa MCU
        deviceSupported.add(new UsbDeviceInfo(0x04D8, new int[] {0x0204}, 0x00, 0x00, 0x00));

        // Powa Sim
        deviceSupported.add(new UsbDeviceInfo(0x2AC0, new int[] {0x5425}, 0x00, 0x00, 0x00));

        // Powa DRV-HUB
        deviceSupported.add(new UsbDeviceInfo(0x0483, new int[] {0x5731}, 0x00, 0x00, 0x00));

        // Matched only by Manufacturer; Model is copied into the result bundle but not compared.
        hostSupported = new ArrayList<UsbHostInfo>();

        // Powa MCU FImrware
        hostSupported.add(new UsbHostInfo("Powa", "mcu"));
    }

    static class UsbDeviceInfo
    {
        public int Vid;
        public int [] Pids = null; // Array
        public int Class;
        public int Subclass;
        public int Protocol;

        public UsbDeviceInfo(int vId, int[] pIds, int aClass, int aSubclass, int aProtocol) {
            Vid = vId;
            Pids = pIds;
            Class = aClass;
            Subclass = aSubclass;
            Protocol = aProtocol;
        }
    }

    static class UsbHostInfo
    {
        public String Manufacturer;
        public String Model;

        public UsbHostInfo(String manufacturer, String model) {
            Manufacturer = manufacturer;
            Model = model;
        }
    }
}
