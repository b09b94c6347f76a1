/*
 * Requests the MCU system configuration and turns the reply payload into a map. The map holds
 * "true"/"false" flags for each component plus the rotation sensor position. It goes to the
 * callback manager before the raw payload is passed to the receiver.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallbackIntMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * class TSeriesRequestSystemConfigurationMsg
 * Purpose: msg class to get MCU system configuration
 * */
class TSeriesRequestSystemConfigurationMsg extends PowaReqMsg
{
    public TSeriesRequestSystemConfigurationMsg(PowaDeviceConn connection, Receiver messageReceiver)
    {
        super(connection, messageReceiver);

        data = new byte[1];
        data[0] = (byte) 0x05;       //request system configuration

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    @Override
    public void dataReceived(byte[] data_)
    {
        try
        {
            // Replies shorter than 11 bytes are dropped with no callback and no notify.
            if(data_.length < 11) return;

            // The payload must hold at least seven bytes; a shorter one throws below, the
            // exception is swallowed, and nothing is reported.
            byte[] onlyData = getOnlyData(data_);

            //==========================================================================
            //arrange and compile data to information map which can be read and used
            //better by activity/ service (caller)
            //==========================================================================
            Map<String, String> configurationInfo = new HashMap<>();

            // A flag is "true" only when its byte is exactly 0x01; 0x00, 0x02 or any other value
            // gives "false".
            configurationInfo.put("MCU", String.valueOf(onlyData[0] == (byte) 0x01));
            configurationInfo.put("Printer", String.valueOf(onlyData[1] == (byte) 0x01));
            configurationInfo.put("Cash Drawer", String.valueOf(onlyData[2] == (byte) 0x01));

            // Byte 3 is the only entry that is not a flag; its enum's toString becomes the "Sensor
            // Position" value.
            PowaPOSEnums.RotationSensorStatus rotationSensorStatus = PowaPOSEnums.RotationSensorStatus.valueOf(onlyData[3]);
            configurationInfo.put("Sensor Position", rotationSensorStatus.toString());

            configurationInfo.put("USB Internal", String.valueOf(onlyData[4] == (byte) 0x01));
            configurationInfo.put("USB External 1", String.valueOf(onlyData[5] == (byte) 0x01));
            configurationInfo.put("USB External 2", String.valueOf(onlyData[6] == (byte) 0x01));

            //========================================
            //fire activity`s/ service`s default method
            //========================================
            PowaPeripheralCallbackIntMgr.getInstance().onMCUSystemConfiguration(configurationInfo);
            // The receiver gets the payload joined with no separator, after the callback manager
            // has received the map.
            notify(onlyData, getDataConverted(onlyData, ""));

        }
        catch(Exception e)
        {

        }
    }
}
