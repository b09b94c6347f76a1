/*
 * Turns frames from the T-Series HID ports into attach, detach and report-data callbacks on
 * PowaPOSCallbackIntMgr. The port comes from the frame's device type, and the event and HID type
 * come from the first two bytes of the frame's data.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader.DeviceType;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaHIDPort;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaHIDType;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.Arrays;

/**
 * The HID ports of the T-Series. Each port is a device type; its frames hold an event code
 * (0x08 attached, 0x09 detached, 0x00 data), the HID type, then the report data.
 */
class TSeriesHID {

    private static final byte DATA = 0x00;
    private static final byte ATTACHED = 0x08;
    private static final byte DETACHED = 0x09;

    private PowaDeviceConn connection;
    private Context context;

    public TSeriesHID(PowaDeviceConn connection, Context context) {
        this.connection = connection;
        this.context = context;
    }

    public boolean isHID(DeviceType deviceType) {
        // A device type counts as an HID port only when PowaHIDPort maps its value to a port.
        return PowaHIDPort.valueOf(deviceType.getValue()) != null;
    }

    public void onReceived(DeviceType deviceType, byte[] dataOnly) {
        PowaHIDPort port = PowaHIDPort.valueOf(deviceType.getValue());
        // Frames from other device types are dropped. So are frames too short to hold both the
        // event code and the HID type.
        if (port == null || dataOnly.length < 2) {
            return;
        }

        // The HID type is read before the event code is checked, so every one of the three
        // callbacks receives it.
        PowaHIDType type = PowaHIDType.valueOf(dataOnly[1]);
        if (dataOnly[0] == ATTACHED) {
            PowaPOSCallbackIntMgr.getInstance().onHIDDeviceAttached(port, type);
        } else if (dataOnly[0] == DETACHED) {
            PowaPOSCallbackIntMgr.getInstance().onHIDDeviceDetached(port, type);
        } else if (dataOnly[0] == DATA) {
            // Report data starts at byte 2. For example, [0x00, t, 0x41, 0x42] yields {0x41,
            // 0x42}, and a two-byte data frame yields an empty array. Any other event code falls
            // through with no callback.
            PowaPOSCallbackIntMgr.getInstance().onHIDReceivedData(port, type, Arrays.copyOfRange(dataOnly, 2, dataOnly.length));
        }
    }

    public void dispose() {
        connection = null;
    }
}
