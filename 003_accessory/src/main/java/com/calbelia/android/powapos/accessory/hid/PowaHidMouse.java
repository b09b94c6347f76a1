/*
 * Turns raw mouse HID reports into a screen-space pointer and click events delivered to a
 * Callback. For each matching report, decode calls updateX and updateY to add twice the signed
 * byte deltas to the stored position and clamp it, then reports the move. It then steps a small
 * state machine: the left button goes UP to DOWN to DRAG and back to UP with a click-up or a drop.
 * The right button is examined only while the left is UP and released. Attach and detach work as
 * for the keyboard, keyed on the stored port.
 */
package com.calbelia.android.powapos.accessory.hid;

import com.calbelia.android.powapos.accessory.abstraction.PowaHidBase;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

public class PowaHidMouse implements PowaHidBase {
    public interface Callback {
        void onMouseReady();
        void onMouseDetached();
        void onMouseMoved(float x, float y);
        void onLeftClickDown(float x, float y);
        void onLeftClickUp(float x, float y);
        void onDrag(float x, float y);
        void onDrop(float x, float y);
        void onRightClickDown(float x, float y);
        void onRightClickUp(float x, float y);
    }

    public enum TOUCH_STATE {DOWN, UP, DRAG}

    Callback callback;

    float x;
    float y;
    float xMin;
    float xMax;
    float yMin;
    float yMax;

    TOUCH_STATE touchStateLeft;
    TOUCH_STATE touchStateRight;

    PowaPOSEnums.PowaHIDPort port; //keep track if device attached.

    /**
     * The argument order is height then width. The pointer starts at the screen centre using
     * integer division, e.g. screenH 1080 and screenW 1920 start it at (960, 540).
     */
    public PowaHidMouse(Callback cb, int screenH, int screenW) {
        callback = cb;
        xMax = screenW; xMin = 0;
        yMax = screenH; yMin = 0;
        x = screenW/2; y = screenH/2;
        touchStateLeft = TOUCH_STATE.UP;
        touchStateRight = TOUCH_STATE.UP;
    }

    @Override
    public void onHIDDeviceAttached(PowaPOSEnums.PowaHIDPort hidPort, PowaPOSEnums.PowaHIDType hidType) {
        if (hidType == PowaPOSEnums.PowaHIDType.MOUSE){
            port = hidPort;
            callback.onMouseReady();
        }
    }

    @Override
    public void onHIDDeviceDetached(PowaPOSEnums.PowaHIDPort hidPort, PowaPOSEnums.PowaHIDType hidType) {
        if (port == hidPort){
            callback.onMouseDetached();
        }
    }

    @Override
    public boolean isDeviceMatchingHidType(PowaPOSEnums.PowaHIDType hidType, byte[] packet) {
        if (hidType == PowaPOSEnums.PowaHIDType.MOUSE){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void decode(PowaPOSEnums.PowaHIDPort hidPort, PowaPOSEnums.PowaHIDType hidType, byte[] bytes) {
        if (!isDeviceMatchingHidType(hidType, bytes)){
            return;
        }
        updateX(bytes);
        updateY(bytes);
        callback.onMouseMoved(x, y);
        // A left press seen on consecutive reports becomes a drag: the first report emits
        // onLeftClickDown, and each later one while held emits onDrag.
        if (checkLeftClick(bytes)){
            if (touchStateLeft == TOUCH_STATE.DOWN){
                touchStateLeft = TOUCH_STATE.DRAG;
                callback.onDrag(x, y);
            }else if(touchStateLeft == TOUCH_STATE.DRAG){
                callback.onDrag(x, y);
            }else {
                touchStateLeft = TOUCH_STATE.DOWN;
                callback.onLeftClickDown(x, y);
            }
        }else {
            // Release ends whichever left gesture was active: DOWN gives a click-up and DRAG gives
            // a drop, and that report does not look at the right button.
            if (touchStateLeft == TOUCH_STATE.DOWN){
                touchStateLeft = TOUCH_STATE.UP;
                callback.onLeftClickUp(x, y);
            }else if (touchStateLeft == TOUCH_STATE.DRAG){
                touchStateLeft = TOUCH_STATE.UP;
                callback.onDrop(x, y);
            }else if (checkRightClick(bytes)){
                if (touchStateRight == TOUCH_STATE.UP) {
                    touchStateRight = TOUCH_STATE.DOWN;
                    callback.onRightClickDown(x, y);
                }
            }else {
                if (touchStateRight == TOUCH_STATE.DOWN){
                    touchStateRight = TOUCH_STATE.UP;
                    callback.onRightClickUp(x, y);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // helpers //
    ///////////

    float updateX(byte[] packet){
        // Byte 0 is a signed delta (-128..127) that is doubled, so a delta of -5 moves the pointer
        // 10 units left.
        int dx = Integer.valueOf(packet[0]);
        float sdx = dx * 2;
        float tempX = x + sdx;
        // Keeps x within [xMin, xMax-20]: with xMax 1920, x 1900 and a delta of 10, tempX 1920
        // becomes 1900, and anything at or below xMin becomes xMin.
        x = (tempX < xMax - 20 && tempX > xMin)?tempX : (tempX >= xMax - 20)?xMax-20 : xMin ;
        return x;
    }

    float updateY(byte[] packet){
        // The Y delta comes from byte 4, not byte 1, and is clamped the same way against yMax-20.
        int dy = Integer.valueOf(packet[4]);
        float sdy = dy * 2;
        float tempY = y + sdy;
        y = (tempY < yMax - 20 && tempY > yMin)? tempY : (tempY >= yMax - 20)? yMax - 20: yMin;
        return y;
    }

    boolean checkLeftClick(byte[] packet){
        // Byte 12 holds the buttons. Only the exact value 1 counts as left and 2 as right, so any
        // other value, such as 3, matches neither check.
        return (packet[12] == 0x01);
    }

    boolean checkRightClick(byte[] packet){
        return (packet[12] == 0x02);
    }
}
