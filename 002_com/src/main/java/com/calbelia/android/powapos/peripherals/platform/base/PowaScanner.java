package com.calbelia.android.powapos.peripherals.platform.base;

import com.calbelia.android.powapos.common.base.PowaBluetoothDevice;
import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaScannerInfo;

import java.util.List;

/**
 * This interface contains the methods available for a PowaScanner device.
 */
public interface PowaScanner extends PowaBluetoothDevice {

    /**
     * @return The information of the scanner
     */
    public PowaScannerInfo getInformation();

    /**
     * Get information of all available devices
     * @throws PowaException When the devices cannot be listed.
     * @return The information of all devices
     */
    public List<PowaDeviceObject> getAvailableDevices() throws PowaException;

    /**
     * Select the scanner which will be used from the list of available devices
     */
    public void selectDevice(PowaDeviceObject selectDevice) throws PowaException;

    /**
     * @return The current selected device to be used
     */
    public PowaDeviceObject getSelectedDevice();
}
