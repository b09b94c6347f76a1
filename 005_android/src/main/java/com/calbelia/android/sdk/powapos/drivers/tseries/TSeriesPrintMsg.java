package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDriverConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;

/**
 * The abstract class for print messages.
 */
abstract class TSeriesPrintMsg extends PowaMsg {

    /**
     * The type of print data.
     */
    public enum PrintDataType {
        /**
         * Resets the print data.
         */
        RESET,
        /**
         * Prints data.
         */
        DATA,
        /**
         * Prints text.
         */
        TEXT,
        /**
         * Prints image.
         */
        IMAGE,
        /**
         * Sets the format.
         */
        SET_FORMAT,
        /**
         * Sets the font.
         */
        SET_FONT,
        /**
         * Sets the code page.
         */
        SET_CODE_PAGE,
        /**
         * Sets the printer settings.
         */
        SET_PRINTER_SETTINGS
    }

    /**
     * Used for the Print Event Callback.
     *
     * The user of this must implement the onEnded function. The onEnded function will be called when
     * data is received back for a print.
     */
    public interface PrintEvent {

        /**
         * Function that is called at the end of a print.
         */
        void onEnded();

    }

    /**
     * The print callback
     */
    protected PrintEvent printEvent;

    /**
     * The current print data type.
     */
    PrintDataType printDataType;

    /**
     * Wait time in milliseconds.
     */
    public int waitTime = 0;

    /**
     * Whether this is the last message in a series of messages.
     */
    public boolean isLastMessage = true;

    /**
     * Class Constructor
     *
     * @param driver     The driver connection.
     * @param printEvent Print Event Object (callback)
     */
    public TSeriesPrintMsg(PowaDriverConn driver, PrintEvent printEvent) {
        super(driver);

        this.printEvent = printEvent;
        waitTime = 0;
    }

    /**
     * Gets the wait time.
     *
     * @return The wait time in milliseconds.
     */
    public int getWaitTime() {
        return waitTime;
    }

    /**
     * Sets the wait time.
     *
     * @param waitTime The wait time in milliseconds.
     */
    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    /**
     * Called when data has been received back from the POS device.
     *
     * @param data  The array of data that has been received back from the POS device.
     */
    public void dataReceived(byte[] data) {
        printEvent.onEnded();
    }

}
