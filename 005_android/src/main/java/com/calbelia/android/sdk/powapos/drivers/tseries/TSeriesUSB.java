/*
 * Sends data to the T-Series USB-COM ports and routes what comes back from them. Each write is
 * stored by port, so that the port's acknowledgement frame reaches the message that sent it. Every
 * other frame from that port goes to PowaPOSCallbackIntMgr as received data. Port attachments are
 * forwarded to the same manager.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.peripherals.drivers.tseries.TSeriesUSBCOMWriteDataMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaUSBCOMPort;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * The USB-COM ports of the T-Series. Each port is a device type whose frames carry the raw data.
 */
class TSeriesUSB {

    private PowaDeviceConn connection;
    private Context context;
    /**
     * Holds one pending write per port. A new write replaces the earlier entry, so an
     * acknowledgement always goes to the latest write on that port.
     */
    private Map<PowaUSBCOMPort, PowaMsg> messages = new HashMap<>();

    public TSeriesUSB(PowaDeviceConn connection, Context context) {
        this.connection = connection;
        this.context = context;
    }

    public void writeUSBData(PowaUSBCOMPort port, byte[] data) {
        PowaMsg message = new TSeriesUSBCOMWriteDataMsg(connection, port, data);
        // The message is stored before it is sent, so its entry is already in place when the
        // port's acknowledgement arrives.
        messages.put(port, message);
        message.send();
    }

    public boolean isUSB(byte deviceType) {
        return PowaUSBCOMPort.valueOf(deviceType) != null;
    }

    /**
     * An acknowledgement goes to the port's pending write; data is reported to the application.
     */
    public void onReceive(byte[] data) {
        PowaMsgHeader header = new PowaMsgHeader(data);
        PowaMsgHeader.DeviceType deviceType = header.getDeviceType();
        // Frames whose device type is unknown, or is not a USB-COM port, are ignored.
        PowaUSBCOMPort port = deviceType == null ? null : PowaUSBCOMPort.valueOf(deviceType.getValue());
        if (port == null) {
            return;
        }

        if (PowaMsgHeader.MessageType.ACKNOWLEDGEMENT.equals(header.getMessageType())) {
            PowaMsg message = messages.get(port);
            // An acknowledgement for a port with no stored write is dropped.
            if (message != null) {
                message.onReceive(data);
            }
        } else {
            // Any frame that is not an acknowledgement is reported as data, whatever its message
            // type.
            PowaPOSCallbackIntMgr.getInstance().onUSBReceivedData(port, PowaMsg.getOnlyData(data));
        }
    }

    public void onUSBCOMPortAttached(PowaUSBCOMPort port) {
        PowaPOSCallbackIntMgr.getInstance().onUSBDeviceAttached(port);
    }
}
