/*
 * Turns keyboard-style HID reports into callbacks. decode gates each report with
 * isDeviceMatchingHidType, reads the modifier byte eight bytes from the end and the key slots in
 * the last six bytes, and takes the key in the last non-zero slot. resolveAsciiCodeFromHidCode
 * sends navigation and editing keys to onControlKeyPressed and looks the rest up in hidKeyMap,
 * whose entries hold an unshifted and a shifted UTF-8 byte sequence that decode passes to
 * onVisualKeyPressed. Subclasses supply both callbacks and the type check, while lastPos, curState
 * and receivedCounter carry over from one report to the next, so reports from different sources
 * fed to one instance affect each other's key selection.
 */
package com.calbelia.android.powapos.accessory.abstraction;

import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

import java.util.HashMap;

public abstract class PowaHidKeyDecoder implements PowaHidBase
{
    /**
     * Pairs the bytes emitted without shift (utf8Normal) with those emitted while shift is held
     * (utf8Shift); decode passes the stored arrays themselves to onVisualKeyPressed, so a callback
     * that writes into them alters the shared table.
     */
    public static class KeyCode
    {
        byte[] utf8Normal;
        byte[] utf8Shift;

        public KeyCode(byte[] utf8Normal, byte[] utf8Shift)
        {
            this.utf8Normal = utf8Normal;
            this.utf8Shift = utf8Shift;
        }
    }

    /**
     * Control keys
     */
    public enum CONTROL_KEY
    {
        /**
         * Every value here reaches onControlKeyPressed from resolveAsciiCodeFromHidCode, each from
         * one HID code except ENTER, which two codes produce.
         */
        ESC,
        TAB,
        CAPSLOCK,
        BACKSPACE,
        ENTER,
        HOME,
        END,
        INSERT,
        DELETE,
        PAGE_UP,
        PAGE_DOWN,
        LEFT_ARROW,
        RIGHT_ARROW,
        UP_ARROW,
        DOWN_ARROW
    }

    /**
     * Hid to UTF-8 Map
     */
    private final static HashMap<Byte, KeyCode> hidKeyMap = new HashMap<Byte, KeyCode>()
    {
        {
			//Space
            put((byte) 0x2C, new KeyCode(new byte[]{0x20}, new byte[]{0x20}));
			//hyphen - underscore
            put((byte) 0x2D, new KeyCode(new byte[]{0x2D}, new byte[]{0x5F}));
			//equal plus
            put((byte) 0x2E, new KeyCode(new byte[]{0x3D}, new byte[]{0x2B}));
			//openSquareBracket - openCurlyBracket
            put((byte) 0x2F, new KeyCode(new byte[]{0x5B}, new byte[]{0x7B}));
			//closeSquareBracket - closeCurlyBracket
            put((byte) 0x30, new KeyCode(new byte[]{0x5D}, new byte[]{0x7D}));
			//backSlash - pipeline
            put((byte) 0x31, new KeyCode(new byte[]{0x5C}, new byte[]{0x7C}));
			//semicolon - colon
            put((byte) 0x33, new KeyCode(new byte[]{0x3B}, new byte[]{0x3A}));
			//singleQuote - doubleQuote
            put((byte) 0x34, new KeyCode(new byte[]{0x27}, new byte[]{0x22}));
			//backQuote - tilde
            put((byte) 0x35, new KeyCode(new byte[]{0x60}, new byte[]{0x7E}));
			//comma - lessThan
            put((byte) 0x36, new KeyCode(new byte[]{0x2C}, new byte[]{0x3C}));
			//dot - greaterThan
            put((byte) 0x37, new KeyCode(new byte[]{0x2E}, new byte[]{0x3E}));
			//slash - query
            put((byte) 0x38, new KeyCode(new byte[]{0x2F}, new byte[]{0x3F}));
			//number row
            put((byte) 0x1E, new KeyCode(new byte[]{0x31}, new byte[]{0x21}));
            put((byte) 0x1F, new KeyCode(new byte[]{0x32}, new byte[]{0x40}));
            put((byte) 0x20, new KeyCode(new byte[]{0x33}, new byte[]{0x23}));
            put((byte) 0x21, new KeyCode(new byte[]{0x34}, new byte[]{0x24}));
            put((byte) 0x22, new KeyCode(new byte[]{0x35}, new byte[]{0x25}));
            put((byte) 0x23, new KeyCode(new byte[]{0x36}, new byte[]{0x5E}));
            put((byte) 0x24, new KeyCode(new byte[]{0x37}, new byte[]{0x26}));
            put((byte) 0x25, new KeyCode(new byte[]{0x38}, new byte[]{0x2A}));
            put((byte) 0x26, new KeyCode(new byte[]{0x39}, new byte[]{0x28}));
            put((byte) 0x27, new KeyCode(new byte[]{0x30}, new byte[]{0x29}));
			//letters
            put((byte) 0x04, new KeyCode(new byte[]{0x61}, new byte[]{0x41}));
            put((byte) 0x05, new KeyCode(new byte[]{0x62}, new byte[]{0x42}));
            put((byte) 0x06, new KeyCode(new byte[]{0x63}, new byte[]{0x43}));
            put((byte) 0x07, new KeyCode(new byte[]{0x64}, new byte[]{0x44}));
            put((byte) 0x08, new KeyCode(new byte[]{0x65}, new byte[]{0x45}));
            put((byte) 0x09, new KeyCode(new byte[]{0x66}, new byte[]{0x46}));
            put((byte) 0x0a, new KeyCode(new byte[]{0x67}, new byte[]{0x47}));
            put((byte) 0x0B, new KeyCode(new byte[]{0x68}, new byte[]{0x48}));
            put((byte) 0x0C, new KeyCode(new byte[]{0x69}, new byte[]{0x49}));
            put((byte) 0x0D, new KeyCode(new byte[]{0x6A}, new byte[]{0x4A}));
            put((byte) 0x0E, new KeyCode(new byte[]{0x6B}, new byte[]{0x4B}));
            put((byte) 0x0F, new KeyCode(new byte[]{0x6C}, new byte[]{0x4C}));
            put((byte) 0x10, new KeyCode(new byte[]{0x6D}, new byte[]{0x4D}));
            put((byte) 0x11, new KeyCode(new byte[]{0x6E}, new byte[]{0x4E}));
            put((byte) 0x12, new KeyCode(new byte[]{0x6F}, new byte[]{0x4F}));
            put((byte) 0x13, new KeyCode(new byte[]{0x70}, new byte[]{0x50}));
            put((byte) 0x14, new KeyCode(new byte[]{0x71}, new byte[]{0x51}));
            put((byte) 0x15, new KeyCode(new byte[]{0x72}, new byte[]{0x52}));
            put((byte) 0x16, new KeyCode(new byte[]{0x73}, new byte[]{0x53}));
            put((byte) 0x17, new KeyCode(new byte[]{0x74}, new byte[]{0x54}));
            put((byte) 0x18, new KeyCode(new byte[]{0x75}, new byte[]{0x55}));
            put((byte) 0x19, new KeyCode(new byte[]{0x76}, new byte[]{0x56}));
            put((byte) 0x1A, new KeyCode(new byte[]{0x77}, new byte[]{0x57}));
            put((byte) 0x1B, new KeyCode(new byte[]{0x78}, new byte[]{0x58}));
            put((byte) 0x1C, new KeyCode(new byte[]{0x79}, new byte[]{0x59}));
            put((byte) 0x1D, new KeyCode(new byte[]{0x7A}, new byte[]{0x5A}));

			//Keypad
            put((byte) 0x54, new KeyCode(new byte[]{0x2F}, new byte[]{0x2F}));
            // Each of these keypad entries repeats the same byte for normal and shifted, so
            // holding shift leaves their output unchanged.
            put((byte) 0x55, new KeyCode(new byte[]{0x2A}, new byte[]{0x2A}));
            put((byte) 0x56, new KeyCode(new byte[]{0x2D}, new byte[]{0x2D}));
            put((byte) 0x57, new KeyCode(new byte[]{0x2B}, new byte[]{0x2B}));
            put((byte) 0x59, new KeyCode(new byte[]{0x31}, new byte[]{0x31}));
            put((byte) 0x5A, new KeyCode(new byte[]{0x32}, new byte[]{0x32}));
            put((byte) 0x5B, new KeyCode(new byte[]{0x33}, new byte[]{0x33}));
            put((byte) 0x5C, new KeyCode(new byte[]{0x34}, new byte[]{0x34}));
            put((byte) 0x5D, new KeyCode(new byte[]{0x35}, new byte[]{0x35}));
            put((byte) 0x5E, new KeyCode(new byte[]{0x36}, new byte[]{0x36}));
            put((byte) 0x5F, new KeyCode(new byte[]{0x37}, new byte[]{0x37}));
            put((byte) 0x60, new KeyCode(new byte[]{0x38}, new byte[]{0x38}));
            put((byte) 0x61, new KeyCode(new byte[]{0x39}, new byte[]{0x39}));
            put((byte) 0x62, new KeyCode(new byte[]{0x30}, new byte[]{0x30}));
            put((byte) 0x63, new KeyCode(new byte[]{0x2E}, new byte[]{0x2E}));

			//non US backslash - pipeline
            put((byte) 0x64, new KeyCode(new byte[]{0x5C}, new byte[]{0x7C}));

			//equal
            put((byte) 0x67, new KeyCode(new byte[]{0x3D}, new byte[]{0x3D}));
        }
    };

    /**
     * Decoder implementation variables...
     */
    enum STATE {
        /**
         * Names the modifier branch decode last took; CTRL and ALT record the modifier but read no
         * key slot.
         */
        NORMAL,
        CTRL,
        SHIFT,
        ALT
    }

    /**
     * Written only inside the modifier branches of decode, so it keeps its old value when a report
     * returns early or sets only modifier bits outside the six tested ones.
     */
    STATE curState = STATE.NORMAL;
    /**
     * Counts reports whose first key slot is non-zero, including ones later skipped by the
     * position check or resolved to control keys; within this class only clearCounter resets it.
     */
    protected long receivedCounter = 0;
    protected PowaPOSEnums.PowaHIDPort port;

    //In case of 6 keys pressed at the same time
    byte lastPos = 6;

    /**
     * PowaHIDBase Implementation here...
     *
     * @param _powaHIDPort
     * @param _powaHIDType
     * @param _data
     */
    @Override
    public void decode(PowaPOSEnums.PowaHIDPort _powaHIDPort, PowaPOSEnums.PowaHIDType _powaHIDType, byte[] _data)
    {
        // Reports are read from the end: in an 8-byte report, index 0 (length-8) is the modifier
        // byte and indexes 2 to 7 (length-6 to length-1) are the six key slots, so _data needs at
        // least eight bytes or these reads throw ArrayIndexOutOfBoundsException. The type check
        // comes first, so a rejected report changes no state.
        if (!isDeviceMatchingHidType(_powaHIDType, _data)) {
            return;
        }

        // Stays empty when the CTRL or ALT branch, or a modifier byte with none of the tested
        // bits, reaches onVisualKeyPressed, so that callback can receive a zero-length array.
        byte[] utf8 = new byte[0];

        //do process
        if (_data[_data.length - 6] == 0x00) {
            // An empty first key slot means no key is held; resetting lastPos to 6 lets the next
            // key pass the lastPos < pos check whichever slot it lands in, since getPos never
            // exceeds 6.
            lastPos = 6;
            return;
        }

        final byte pos;
        KeyCode key;

        //+1 key has been received
        receivedCounter++;
        PowaLog.getInstance().logInternal("", "Hid keys received counter: " + Long.toString(receivedCounter));

        //First check key modification
        if (_data[_data.length - 8] == 0x00) { //No modification key pressed
            // Plain key: the unshifted bytes of the key that getPos locates are emitted.
            curState = STATE.NORMAL;

            pos = getPos(_data);
            // A larger pos than last time means the last non-zero slot moved toward the start;
            // e.g. keys in slots length-6 and length-5 give pos 5, and once length-5 clears the
            // next report gives pos 6, so 5 < 6 only stores 6 and emits nothing. An equal pos is
            // not filtered, so an identical repeated report emits its key again.
            if (lastPos < pos) {
                lastPos = pos;
                return;
            }
            lastPos = pos;

            // Reads the key in that last non-zero slot; a control key is reported inside this call
            // and comes back null, as does a code missing from hidKeyMap, and either way decode
            // returns without calling onVisualKeyPressed.
            KeyCode k = resolveAsciiCodeFromHidCode(_data[_data.length - pos]);
            if (k == null) {
                return;
            }
            utf8 = k.utf8Normal;
        }
		//Left ctrl or right ctrl
        else if ((_data[_data.length - 8] & 0x01) == 0x01 ||
                (_data[_data.length - 8] & 0x10) == 0x10) {
            // Tested before shift, so a report with both a ctrl and a shift bit lands here; no key
            // slot is read, lastPos is left as it was and an empty array goes to
            // onVisualKeyPressed.
            curState = STATE.CTRL;
        }
		//Left shift or right shift
        else if ((_data[_data.length - 8] & 0x02) == 0x02 ||
                (_data[_data.length - 8] & 0x20) == 0x20) {
            // Takes precedence over an alt bit in the same report, and applies the same lastPos
            // filtering as the plain branch before taking the shifted bytes.
            curState = STATE.SHIFT;

            pos = getPos(_data);

            if (lastPos < pos) {
                lastPos = pos;
                return;
            }
            lastPos = pos;
            key = resolveAsciiCodeFromHidCode(_data[_data.length - pos]);
            if (key == null) {
                return;
            }

            utf8 = key.utf8Shift;

        }
		//Left alt or right alt
        else if ((_data[_data.length - 8] & 0x04) == 0x04 ||
                (_data[_data.length - 8] & 0x40) == 0x40) {
            // Reached only when no ctrl or shift bit is set; like CTRL it emits an empty array and
            // leaves lastPos unchanged.
            curState = STATE.ALT;
        }

        // Called on every path that gets this far, with the normal or shifted bytes, or with the
        // empty array set at the start.
        onVisualKeyPressed(utf8);
    }

    /**
     * Get last key position
     *
     * @param data
     * @return
     */
    byte getPos(byte[] data)
    {
        // Scans the last six bytes from the end backwards and returns the offset i of the first
        // non-zero one, so the key is data[length - i]; e.g. an 8-byte report whose only non-zero
        // key bytes are at indexes 2 and 3 returns 5, and decode reads index 3.
        byte i;
        for (i = 0x1; i <= 0x06; i++) {
            if (data[data.length - i] != 0x00) {
                return i;
            }
        }
        // Reached only when all six bytes are zero, giving 6 because the loop exits with i at 7;
        // decode never gets here, since it returns earlier when the slot at length-6 is zero.
        return (byte)(i - 0x01); //It should not arrive here for now.
    }

    /**
     * This method should be overridden if there is special action for each key
     * on the DEVICE.
     */
    KeyCode resolveAsciiCodeFromHidCode(byte hidKey)
    {
		//Enter
        if (hidKey == 0x28 || hidKey == 0x58) {
            // No code tested in this chain is also a hidKeyMap key, so checking control codes
            // before the map lookup does not change any result.
            onControlKeyPressed(CONTROL_KEY.ENTER);
            return null;
        }
		//Escape
        else if (hidKey == 0x29) {
            onControlKeyPressed(CONTROL_KEY.ESC);
            return null;
        }
		//backSpace
        else if (hidKey == 0x2A) {
            onControlKeyPressed(CONTROL_KEY.BACKSPACE);
            return null;
        }
		//tab
        else if (hidKey == 0x2B) {
            onControlKeyPressed(CONTROL_KEY.TAB);
            return null;
        }
		//capsLock
        else if (hidKey == 0x39) {
            onControlKeyPressed(CONTROL_KEY.CAPSLOCK);
            return null;
        }
		//Home
        else if (hidKey == 0x4A) {
            onControlKeyPressed(CONTROL_KEY.HOME);
            return null;
        }
		//End
        else if (hidKey == 0x4D) {
            onControlKeyPressed(CONTROL_KEY.END);
            return null;
        }
		//insert
        else if (hidKey == 0x49) {
            onControlKeyPressed(CONTROL_KEY.INSERT);
            return null;
        }
		//Delete
        else if (hidKey == 0x4C) {
            onControlKeyPressed(CONTROL_KEY.DELETE);
            return null;
        }
		//PAGE_UP
        else if (hidKey == 0x4B) {
            onControlKeyPressed(CONTROL_KEY.PAGE_UP);
            return null;
        }
		//PAGE_DOWN
        else if (hidKey == 0x4E) {
            onControlKeyPressed(CONTROL_KEY.PAGE_DOWN);
            return null;
        }
		//RIGHT_ARROW
        else if (hidKey == 0x4F) {
            onControlKeyPressed(CONTROL_KEY.RIGHT_ARROW);
            return null;
        }
		//LEFT_ARROW
        else if (hidKey == 0x50) {
            onControlKeyPressed(CONTROL_KEY.LEFT_ARROW);
            return null;
        }
		//Down
        else if (hidKey == 0x51) {
            onControlKeyPressed(CONTROL_KEY.DOWN_ARROW);
            return null;
        }
		//Up
        else if (hidKey == 0x52) {
            onControlKeyPressed(CONTROL_KEY.UP_ARROW);
            return null;
        }
        // Returns null for any code not in the table; the byte is autoboxed to Byte for the
        // HashMap lookup.
        return hidKeyMap.get(hidKey);
    }

    /**
     * Method called when user press a visual character
     *
     * @param _utf8
     */
    protected abstract void onVisualKeyPressed(byte[] _utf8);

    /**
     * Method called when user press some key that is not visual like ENTER, SHIFT, HOME, etc
     *
     * @param _controlKey
     */
    protected abstract void onControlKeyPressed(CONTROL_KEY _controlKey);

    /**
     * Clear the counter
     */
    public void clearCounter()
    {
        // Resets only the counter; lastPos and curState keep their values.
        receivedCounter = 0;
    }
}
