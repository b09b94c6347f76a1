/*
 * Adapts keyboard-type HID events to a Callback. Attaching a KEYBOARD device records its port and
 * reports ready. A detach is reported only when its port matches the recorded one. Visual and
 * control keys decoded by the base class are forwarded to the callback unchanged.
 */
package com.calbelia.android.powapos.accessory.hid;

import com.calbelia.android.powapos.accessory.abstraction.PowaHidKeyDecoder;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

public class PowaHidKeyboard extends PowaHidKeyDecoder{

    public interface Callback {
        void onKeyBoardReady();
        void onKeyBoardDetached();
        void onVisualKeyPressed(byte[] utf8Key);
        void onControlKeyPressed(PowaHidKeyDecoder.CONTROL_KEY controlKey);
    }

    Callback mCallback;

    public PowaHidKeyboard(Callback callback) {
        super();
        mCallback = callback;
    }

    static public PowaHidKeyboard create(Callback callback){
        return (new PowaHidKeyboard(callback));
    }

    @Override
    public void onHIDDeviceAttached(PowaPOSEnums.PowaHIDPort hidPort, PowaPOSEnums.PowaHIDType hidType) {
        // Other HID types are ignored, so port keeps whatever value it already had.
        if (hidType == PowaPOSEnums.PowaHIDType.KEYBOARD){
            port = hidPort;
            mCallback.onKeyBoardReady();
        }
    }

    @Override
    public void onHIDDeviceDetached(PowaPOSEnums.PowaHIDPort hidPort, PowaPOSEnums.PowaHIDType hidType) {
        // Compared by reference with the port stored at attach, so a detach on any other port
        // produces no callback.
        if (port == hidPort){
            mCallback.onKeyBoardDetached();
        }
    }

    @Override
    protected void onVisualKeyPressed(byte[] keyUTF8) {
        mCallback.onVisualKeyPressed(keyUTF8);
    }

    @Override
    protected void onControlKeyPressed(PowaHidKeyDecoder.CONTROL_KEY key) {
        mCallback.onControlKeyPressed(key);
    }

    @Override
    public boolean isDeviceMatchingHidType(PowaPOSEnums.PowaHIDType hidType, byte[] packet) {
        // Packet contents are not inspected, so every KEYBOARD-typed report counts as a match.
        if (hidType == PowaPOSEnums.PowaHIDType.KEYBOARD){
            return true;
        }else {
            return false;
        }
    }
}
