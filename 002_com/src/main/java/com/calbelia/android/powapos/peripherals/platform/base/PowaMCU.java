package com.calbelia.android.powapos.peripherals.platform.base;

import com.calbelia.android.powapos.common.base.PowaDevice;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaDeviceInfo;

import java.util.List;

/**
 * This interface contains the methods available for a PowaMCU device.
 */
public interface PowaMCU extends PowaDevice {

    /**
     * Get information of all devices
     * @return The information of all devices
     */
    public List<PowaDeviceInfo> getInformation();

    /**
     * Reset all power adapters which removes power to ALL modules (PowaPrinter etc)
     */
    public void resetAIO();

    /**
     * Requests the system configuration
     */
    public void requestSystemConfiguration();

    /**
     * Checks if MCU firmware update is needed
     * @return If the MCU firmware is needed
     */
    public boolean isFirmwareDownloadNeeded();

    /**
     * Updates the firmware using the binary data
     * @param pFirmwareBlob the firmware binary data
     */
    public void updateFirmware(byte[] pFirmwareBlob);

    /**
     * Updates the bootloader using the binary data
     * @param pBootloaderBlob the bootloader binary data
     */
    public void updateBootloader(byte[] pBootloaderBlob);

    /**
     * Returns the percent done of the update process
     * @return the percent done of the update process
     */
    public float getUpdatePercent();

    /**
     * Requests the status of the rotation sensor
     */
    public void requestRotationSensorStatus();

    /**
     * Writes data to a USBCOM port
     * @param usbcomPort the port to communicate with
     * @param pData the data to write
     */
    public void writeUSBData(PowaPOSEnums.PowaUSBCOMPort usbcomPort, byte[] pData);
}
