/*
 * Drives the T-Series FTDI serial ports and routes their replies to PowaPOSCallbackIntMgr. Open,
 * close, configure and control-line commands go to the MCU device type as payloads of command code
 * then port, with no sequence and no callback. Data writes go on the port's own device type and
 * are kept per port, so the port's acknowledgement reaches the write that caused it. Incoming
 * frames are sorted by message type into acknowledgements, serial data and command answers, and
 * the answers are matched on their first byte.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries.usb;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader.DeviceType;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIBaud;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIDataBits;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIParity;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIPort;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaFTDIStopBits;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * The FTDI serial ports of the T-Series. Port commands travel as MCU commands holding the port;
 * each port is a device type whose DATA frames carry the serial data both ways, and whose EVENT
 * frames carry the MCU's answers (the command code, then its values).
 */
public class TSeriesFTDI {

    /**
     * These codes lead both the command payloads sent to the MCU and the EVENT answers that
     * onReceived matches on.
     */
    public static final byte OPEN_PORT = 0x0B;
    public static final byte CLOSE_PORT = 0x0C;
    public static final byte SET_CONFIGURATION = 0x0D;
    public static final byte REQUEST_CONFIGURATION = 0x0E;
    public static final byte SET_CONTROL_LINE_STATE = 0x0F;
    public static final byte REQUEST_CONTROL_LINE_STATE = 0x10;

    private PowaDeviceConn connection;
    private Context context;
    /**
     * Holds one pending write per port, and a newer write replaces the older one. Entries are
     * removed when the port detaches and cleared on dispose.
     */
    private Map<PowaFTDIPort, PowaMsg> writeMessages = new HashMap<>();

    public TSeriesFTDI(PowaDeviceConn connection, Context context) {
        this.connection = connection;
        this.context = context;
    }

    public void openFTDIPort(PowaFTDIPort port) {
        sendCommand(OPEN_PORT, port);
    }

    public void closeFTDIPort(PowaFTDIPort port) {
        sendCommand(CLOSE_PORT, port);
    }

    public void setFTDIPortConfiguration(PowaFTDIPort port, PowaFTDIBaud baud, PowaFTDIParity parity, PowaFTDIStopBits stopBits, PowaFTDIDataBits dataBits) {
        // The payload is command, port, baud, parity, stop bits, data bits. The
        // REQUEST_CONFIGURATION answer is read back in the same byte order (data[1..4]), even
        // though the callback takes data bits before parity.
        sendCommand(SET_CONFIGURATION, port, baud.getValue(), parity.getValue(), stopBits.getValue(), dataBits.getValue());
    }

    public void requestFTDIPortConfiguration(PowaFTDIPort port) {
        sendCommand(REQUEST_CONFIGURATION, port);
    }

    public void setFTDIPortControlLineState(PowaFTDIPort port, boolean rtsState, boolean dtrState, boolean rtsUsage, boolean dtrUsage) {
        // The flags go out as 1 or 0 in the order RTS state, DTR state, RTS usage, DTR usage. The
        // REQUEST_CONTROL_LINE_STATE answer is read back in that order, with any byte other than 1
        // meaning false.
        sendCommand(SET_CONTROL_LINE_STATE, port, flag(rtsState), flag(dtrState), flag(rtsUsage), flag(dtrUsage));
    }

    public void requestFTDIPortControlLineState(PowaFTDIPort port) {
        sendCommand(REQUEST_CONTROL_LINE_STATE, port);
    }

    public void writeFTDIData(PowaFTDIPort port, byte[] data) {
        // Unlike commands, a data write is sent on the port's own device type, with sequence and
        // callback turned on.
        PowaMsg message = createMessage(DeviceType.getValueOf(port.getValue()), data, true);
        writeMessages.put(port, message);
        message.send();
    }

    public boolean isFTDI(DeviceType deviceType) {
        // The null check lets callers pass the device type of a frame whose type is not
        // recognised.
        return deviceType != null && PowaFTDIPort.valueOf(deviceType.getValue()) != null;
    }

    /**
     * Handles a whole frame of an FTDI port's device type.
     */
    public void onReceived(DeviceType deviceType, byte[] frame) {
        PowaFTDIPort port = PowaFTDIPort.valueOf(deviceType.getValue());
        PowaMsgHeader header = new PowaMsgHeader(frame);
        byte[] data = PowaMsg.getOnlyData(frame);

        if (PowaMsgHeader.MessageType.ACKNOWLEDGEMENT.equals(header.getMessageType())) {
            PowaMsg message = writeMessages.get(port);
            if (message != null) {
                message.onReceive(frame);
            }
        } else if (PowaMsgHeader.MessageType.DATA.equals(header.getMessageType())) {
            PowaPOSCallbackIntMgr.getInstance().onFTDIReceivedData(port, data);
        } else if (data.length > 0) {
            if (data[0] == OPEN_PORT) {
                PowaPOSCallbackIntMgr.getInstance().onFTDIDeviceOpened(port);
            } else if (data[0] == REQUEST_CONFIGURATION && data.length >= 5) {
                PowaPOSCallbackIntMgr.getInstance().onFTDIPortConfiguration(port, PowaFTDIBaud.valueOf(data[1]),
                        PowaFTDIDataBits.valueOf(data[4]), PowaFTDIParity.valueOf(data[2]), PowaFTDIStopBits.valueOf(data[3]));
            } else if (data[0] == REQUEST_CONTROL_LINE_STATE && data.length >= 5) {
                PowaPOSCallbackIntMgr.getInstance().onFTDIPortControlLineState(port, data[1] == 1, data[2] == 1, data[3] == 1, data[4] == 1);
            }
        }
    }

    public void onFTDIAttached(DeviceType deviceType) {
        PowaPOSCallbackIntMgr.getInstance().onFTDIDeviceAttached(PowaFTDIPort.valueOf(deviceType.getValue()));
    }

    public void onFTDIDetached(DeviceType deviceType) {
        PowaFTDIPort port = PowaFTDIPort.valueOf(deviceType.getValue());
        // Removing the entry means a later dispose will not reset a write left over from the
        // detached port.
        writeMessages.remove(port);
        PowaPOSCallbackIntMgr.getInstance().onFTDIDeviceDetached(port);
    }

    public void dispose() {
        // Each pending write is reset before the map is cleared.
        for (PowaMsg message : writeMessages.values()) {
            message.reset();
        }
        writeMessages.clear();
    }

    /**
     * For example, sendCommand(OPEN_PORT, port) with a port value p builds {0x0B, p}. A call with
     * four values builds a six-byte payload.
     */
    private void sendCommand(byte command, PowaFTDIPort port, byte... values) {
        byte[] data = new byte[2 + values.length];
        data[0] = command;
        data[1] = port.getValue();
        System.arraycopy(values, 0, data, 2, values.length);
        createMessage(DeviceType.MCU, data, false).send();
    }

    private PowaMsg createMessage(final DeviceType deviceType, final byte[] payload, final boolean isWrite) {
        return new PowaMsg(connection) {
            {
                // The instance initializer runs after the PowaMsg constructor, so these
                // assignments set the message's fields once the base setup is done.
                data = payload;
                header.setDeviceType(deviceType);
                hasSequence = isWrite;
                hasCallback = isWrite;
            }

            // This is left empty because acknowledgements reach the message through onReceive,
            // which onReceived calls with the whole frame.
            @Override
            public void dataReceived(byte[] data) {
            }
        };
    }

    private static byte flag(boolean value) {
        return (byte) (value ? 1 : 0);
    }
}
