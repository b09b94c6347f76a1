package com.calbelia.android.sdk.powapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calbelia.android.powapos.common.communication.PowaMsgHeader.DeviceType;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

import org.junit.Test;

public class PowaPOSEnumsDecodingTest {

    @Test
    public void decodesWireBytesAndGivesNullForUnknownOnes() {
        assertEquals(PowaPOSEnums.PowaUSBCOMPort.USBCOM_2, PowaPOSEnums.PowaUSBCOMPort.valueOf((byte) 0x06));
        assertEquals(PowaPOSEnums.CashDrawerStatus.OPEN, PowaPOSEnums.CashDrawerStatus.valueOf((byte) 0x00));
        assertEquals(PowaPOSEnums.RotationSensorStatus.ROTATED, PowaPOSEnums.RotationSensorStatus.valueOf((byte) 0x01));
        assertEquals(PowaPOSEnums.PowaFTDIBaud.BAUD_9600, PowaPOSEnums.PowaFTDIBaud.valueOf((byte) 0x04));
        assertEquals(PowaPOSEnums.PowaFTDIParity.EVEN, PowaPOSEnums.PowaFTDIParity.valueOf((byte) 0x02));
        assertEquals(PowaPOSEnums.PowaFTDIStopBits.STOP_BITS_2, PowaPOSEnums.PowaFTDIStopBits.valueOf((byte) 0x02));
        assertEquals(PowaPOSEnums.PowaFTDIDataBits.DATA_BITS_7, PowaPOSEnums.PowaFTDIDataBits.valueOf((byte) 0x07));
        assertEquals(PowaPOSEnums.PowaHIDType.MOUSE, PowaPOSEnums.PowaHIDType.valueOf((byte) 0x02));

        assertNull(PowaPOSEnums.PowaUSBCOMPort.valueOf((byte) 0x07));
        assertNull(PowaPOSEnums.CashDrawerStatus.valueOf((byte) 0x02));
        assertNull(PowaPOSEnums.PowaFTDIBaud.valueOf((byte) 0x00));

        // each FTDI and HID port is the device type that carries its frames
        for (PowaPOSEnums.PowaFTDIPort port : PowaPOSEnums.PowaFTDIPort.values()) {
            assertEquals(port, PowaPOSEnums.PowaFTDIPort.valueOf(DeviceType.getValueOf(port.getValue()).getValue()));
        }
        for (PowaPOSEnums.PowaHIDPort port : PowaPOSEnums.PowaHIDPort.values()) {
            assertEquals(port, PowaPOSEnums.PowaHIDPort.valueOf(DeviceType.getValueOf(port.getValue()).getValue()));
        }
    }
}
