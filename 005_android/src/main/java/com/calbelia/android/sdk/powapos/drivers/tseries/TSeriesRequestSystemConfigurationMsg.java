package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Returns the system configuration of the POS device.
 */
class TSeriesRequestSystemConfigurationMsg extends PowaReqMsg {

    /**
     * Class Constructor
     *
     * @param driver    The driver connection.
     * @param receiver  The Receiver functor callback.
     */
    public TSeriesRequestSystemConfigurationMsg(PowaDeviceConn driver, Receiver receiver) {
        super(driver, receiver);

        data = new byte[1];
        data[0] = 0x05;

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    /**
     * Called when data has been received back from the POS device.
     *
     * @param data  The array of data that has been received back from the POS device.
     */
    public void dataReceived(byte[] data) {
        try {
            if (data.length < 11) {
                return;
            }

            byte[] onlyData = getOnlyData(data);

            Map<String, String> configuration = new HashMap<>();
            configuration.put("", String.valueOf((onlyData[0] == 0x01)));               // Command
            configuration.put("Printer", String.valueOf((onlyData[1] == 0x01)));        // Printer Connected
            configuration.put("Cash Drawer", String.valueOf((onlyData[2] == 0x01)));    // Cash Drawer Connected
            PowaPOSEnums.RotationSensorStatus rotationSensorStatus = PowaPOSEnums.RotationSensorStatus.valueOf(onlyData[3]);
            configuration.put("Rotation Sensor", rotationSensorStatus.toString());      // Rotation Sensor Connected
            configuration.put("USB Internal", String.valueOf((onlyData[4] == 0x01)));   // USB Internal Connected
            configuration.put("USB External 1", String.valueOf((onlyData[5] == 0x01))); // USB External 1 Connected
            configuration.put("USB External 2", String.valueOf((onlyData[6] == 0x01))); // USB External 2 Connected

            // Peripherals Connected Callback
            PowaPOSCallbackIntMgr.getInstance().onMCUSystemConfiguration(configuration);

            notify(onlyData, getDataConverted(onlyData, ""));
        } catch (Exception e) {
            // Do nothing.
        }
    }

}
