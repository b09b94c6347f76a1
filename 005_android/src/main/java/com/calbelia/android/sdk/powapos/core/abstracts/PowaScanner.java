package com.calbelia.android.sdk.powapos.core.abstracts;

import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaScannerInfo;
import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;

import java.util.List;

/**
 * The operations of a barcode scanner. Reads arrive through PowaPOSCallback.
 */
public interface PowaScanner extends PowaPeripheral {

    PowaScannerInfo getScannerInformation();

    List<PowaDeviceObject> getAvailableScanners();

    /**
     * The device must be in the list from the last getAvailableScanners call.
     */
    void selectScanner(PowaDeviceObject device);
}
