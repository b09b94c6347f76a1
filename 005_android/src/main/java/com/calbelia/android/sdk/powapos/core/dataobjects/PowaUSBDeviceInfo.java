package com.calbelia.android.sdk.powapos.core.dataobjects;

/**
 * The vendor and product ids of a device on an MCU USB port.
 */
public class PowaUSBDeviceInfo {

    private int vendorId;
    private int productId;

    /**
     * Both ids are stored as given and never change after construction.
     */
    public PowaUSBDeviceInfo(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }
}
