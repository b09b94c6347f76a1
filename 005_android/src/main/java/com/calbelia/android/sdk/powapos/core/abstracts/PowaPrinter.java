/*
 * Declares a receipt printer's contract as void calls whose content overloads accept either typed
 * or raw input. Images come as a Bitmap or a base64 string, each with or without a threshold
 * percentage, and bar codes and QR codes come as a String or a byte array.
 */
package com.calbelia.android.sdk.powapos.core.abstracts;

import android.graphics.Bitmap;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaPrinterSettingsInfo;

/**
 * The operations of a receipt printer. Results arrive through PowaPOSCallback.
 */
public interface PowaPrinter extends PowaPeripheral {

    void startReceipt();

    void printReceipt();

    void resetPrinter();

    void setCodePage(PowaPOSEnums.PowaCodePage codePage);

    void setFont(PowaPOSEnums.PowaPrintFont font);

    void setFormat(PowaPOSEnums.PowaPrintFormat format);

    void setPrinterSettings(PowaPrinterSettingsInfo settings);

    void printText(String text);

    void printData(byte[] data);

    void printImage(Bitmap image);

    void printImage(String base64);

    void printImage(Bitmap image, int thresholdPercent);

    void printImage(String base64, int thresholdPercent);

    void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, String data);

    void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, byte[] data);

    /**
     * The QR settings come as three enums ahead of the payload; only the payload type differs from
     * the byte array overload below.
     */
    void printQRCode(PowaPOSEnums.PowaQRCodeMagnification magnification, PowaPOSEnums.PowaQRCodeErrorCorrection errorCorrection, PowaPOSEnums.PowaQRCodeMode mode, String data);

    void printQRCode(PowaPOSEnums.PowaQRCodeMagnification magnification, PowaPOSEnums.PowaQRCodeErrorCorrection errorCorrection, PowaPOSEnums.PowaQRCodeMode mode, byte[] data);
}
