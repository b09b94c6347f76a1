package com.calbelia.android.powapos.peripherals.platform.base;

import android.graphics.Bitmap;

import com.calbelia.android.powapos.common.base.PowaDevice;

/**
 * This interface contains the methods available for a PowaPrinter device.
 */
public interface PowaPrinter extends PowaDevice {

    /**
     * Prints the "pTextMsg" as text
     * @param pTextMsg the text message to print
     */
    public void printText(String pTextMsg);

    /**
     * Prints the "pImageBitmap" as an image
     * @param pImageBitmap the image to print
     */
    public void printImage(Bitmap pImageBitmap);
}
