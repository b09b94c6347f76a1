package com.calbelia.android.sdk.powapos.core.dataobjects;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

/**
 * PowaPrinterSettingsInfo holds information about printer settings.
 */
public class PowaPrinterSettingsInfo {

    /**
     * Left margin in number of pixels. Default: 0.
     */
    protected int leftMargin;

    /**
     * Printing quality (0 - 11). Default: 0.
     */
    protected int printingQuality;

    /**
     * Printing dot-line width (paper feed in dots). Default: 576.
     */
    protected int printingArea;

    /**
     * Bar code narrow-width multiplication coefficient. Default: 2.
     */
    protected int barCodeNarrowWidth;

    /**
     * Bar code wide-width multiplication coefficient.	Default: 6.
     */
    protected int barCodeWideWidth;

    /**
     * Bar code height in dots (1 - 255). Default: 162.
     */
    protected int barCodeHeight = 162;

    /**
     * Bar code width magnification (1 - 255). Default: 3.
     */
    protected int barCodeWidthMagnification = 3;

    /**
     * Printing speed.
     */
    protected PowaPOSEnums.PowaPrintingSpeed printingSpeed;

    /**
     * Class Constructor that initializes all member variables with default values.
     */
    public PowaPrinterSettingsInfo() {
        this(0, 0, PowaPOSEnums.PowaPrintingSpeed.SPEED_FAST, 576, 2, 6);
    }

    /**
     * Class Constructor that initializes all member variables with default values except for left margin,
     * printing quality and printing speed.
     *
     * @param leftMargin        Left margin in number of pixels.
     * @param printingQuality   Printing quality (0 - 11).
     * @param printingSpeed     Printing speed.
     */
    public PowaPrinterSettingsInfo(int leftMargin, int printingQuality, PowaPOSEnums.PowaPrintingSpeed printingSpeed) {
        this(leftMargin, printingQuality, printingSpeed, 576, 2, 6);
    }

    /**
     * Class Constructor that initializes all member variables with the specified values.
     *
     * @param leftMargin            Left margin in number of pixels.
     * @param printingQuality       Printing quality (0 - 11).
     * @param printingSpeed         Printing speed.
     * @param printingArea          Printing dot-line width (paper feed in dots)
     * @param barCodeNarrowWidth    Bar code narrow-width multiplication coefficient.
     * @param barCodeWideWidth      Bar code wide-width multiplication coefficient.
     */
    public PowaPrinterSettingsInfo(int leftMargin, int printingQuality, PowaPOSEnums.PowaPrintingSpeed printingSpeed, int printingArea, int barCodeNarrowWidth, int barCodeWideWidth) {
        this.setLeftMargin(leftMargin);
        this.setPrintingQuality(printingQuality);
        this.setPrintingArea(printingArea);
        this.setBarCodeNarrowWidth(barCodeNarrowWidth);
        this.setBarCodeWideWidth(barCodeWideWidth);
        this.setPrintingSpeed(printingSpeed);
    }

    /**
     * Gets the left margin.
     *
     * @return The left margin in number of pixels
     */
    public int getLeftMargin() {
        return leftMargin;
    }

    /**
     * Gets the printing quality.
     *
     * @return The printing quality (0 - 11).
     */
    public int getPrintingQuality() {
        return printingQuality;
    }

    /**
     * Gets the printing area.
     *
     * @return The printing area width (Default: 576)
     */
    public int getPrintingArea() {
        return printingArea;
    }

    /**
     * Gets the bar code narrow width.
     *
     * @return The bar code narrow width.
     */
    public int getBarCodeNarrowWidth() {
        return barCodeNarrowWidth;
    }

    /**
     * Gets the bar code wide width.
     *
     * @return The bar code wide width.
     */
    public int getBarCodeWideWidth() {
        return barCodeWideWidth;
    }

    /**
     * Gets the printing speed.
     *
     * @return The printing speed.
     */
    public PowaPOSEnums.PowaPrintingSpeed getPrintingSpeed() {
        return printingSpeed;
    }

    /**
     * Sets the left margin.  This will be the number of pixels from the left edge of the printer.
     *
     * This must be between 0-576.  Anything less than 0 or greater than 576 will throw an error.
     *
     * @param leftMargin The left margin as a number of pixels out from the edge of the thermal paper.
     */
    public void setLeftMargin(int leftMargin) {
        if (leftMargin < 0 || leftMargin > 576) {
            throw new PowaException("PowaPrinterSettingsInfo", "Left Margin must be between 0 and 576.");
        }
        this.leftMargin = leftMargin;
    }

    /**
     * Sets the printing quality.
     *
     * This must be between 0 - 11.  Anything outside that range will throw an error.
     *
     * @param printingQuality The printing quality, between 0 and 11.
     */
    public void setPrintingQuality(int printingQuality) {
        if (printingQuality < 0 || printingQuality > 11) {
            throw new PowaException("PowaPrinterSettingsInfo", "Print Quality must be between 0 and 11.");
        }
        this.printingQuality = printingQuality;
    }

    /**
     * Sets the printing area.
     *
     * @param printingArea The printing area in number of pixels.  Must not be less than 0.
     */
    public void setPrintingArea(int printingArea) {
        if (printingArea < 0) {
            throw new PowaException("PowaPrinterSettingsInfo", "Printing Area cannot be less than 0.");
        }
        this.printingArea = printingArea;
    }

    /**
     * Sets the narrow width size.
     *
     * @param barCodeNarrowWidth The multiplication coefficient for the narrow width of the bar code.
     *                           Anything less than 1 or greater than 255 will throw an error.
     */
    public void setBarCodeNarrowWidth(int barCodeNarrowWidth) {
        if (barCodeNarrowWidth < 1 || barCodeNarrowWidth > 255) {
            throw new PowaException("PowaPrinterSettingsInfo", "Bar Code Narrow Width must be between 1 and 255.");
        }
        this.barCodeNarrowWidth = barCodeNarrowWidth;
    }

    /**
     * Sets the bar code wide width.
     *
     * @param barCodeWideWidth The multiplication coefficient for the wide width of the bar code.
     *                         Anything less than 1 or greater than 255 will throw an error.
     */
    public void setBarCodeWideWidth(int barCodeWideWidth) {
        if (barCodeWideWidth < 1 || barCodeWideWidth > 255) {
            throw new PowaException("PowaPrinterSettingsInfo", "Bar Code Wide Width must be between 1 and 255.");
        }
        this.barCodeWideWidth = barCodeWideWidth;
    }

    /**
     * Sets the printing speed.
     *
     * @param printingSpeed The printing speed, Read PowaPrintingSpeed enum definition for more details.
     */
    public void setPrintingSpeed(PowaPOSEnums.PowaPrintingSpeed printingSpeed) {
        this.printingSpeed = printingSpeed;
    }

    /**
     * Gets the bar code height.
     *
     * @return The bar code height in dots.
     */
    public int getBarCodeHeight() {
        return barCodeHeight;
    }

    /**
     * Gets the bar code width magnification.
     *
     * @return The bar code width magnification.
     */
    public int getBarCodeWidthMagnification() {
        return barCodeWidthMagnification;
    }
}
