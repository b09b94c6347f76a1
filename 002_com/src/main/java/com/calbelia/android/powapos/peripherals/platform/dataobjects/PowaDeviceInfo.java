/*
 * Holds the identifying details reported for one device (its type, serial number, hardware version
 * and firmware version) as public fields that are filled once by the constructor.
 */
package com.calbelia.android.powapos.peripherals.platform.dataobjects;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

public class PowaDeviceInfo {
    public PowaPOSEnums.DeviceInfoType deviceType;

    public String serialNumber;

    public String hardwareVersion;

    public String firmwareVersion;

    /**
     * Stores each argument exactly as given, with no null or format checks.
     */
    public PowaDeviceInfo(PowaPOSEnums.DeviceInfoType deviceType,
            String serialNumber,
            String hardwareVersion,
            String firmwareVersion){

        this.deviceType = deviceType;
        this.serialNumber = serialNumber;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
    }
}
