package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;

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
     * Delay in milliseconds before each chunk is written.
     */
    protected int delay = 0;

    /**
     * False while the printer buffer is full; the next chunk is then held until it is true again.
     */
    private boolean isAvailable = true;

    /**
     * True while a chunk is held back.
     */
    private boolean isHeld = false;

    /**
     * Class Constructor
     *
     * @param driver     The driver connection.
     * @param printEvent Print Event Object (callback)
     */
    public TSeriesPrintMsg(PowaDeviceConn driver, PrintEvent printEvent) {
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
     * Sets the delay before each chunk.
     *
     * @param delay The delay in milliseconds.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Holds the next chunk while the printer is not available, and sends a held chunk once it is.
     *
     * @param available Whether the printer can take more data.
     */
    public synchronized void setAvailability(boolean available) {
        isAvailable = available;
        if (available && isHeld) {
            isHeld = false;
            sendChunk();
        }
    }

    /**
     * Sends the next chunk after the delay, or holds it while the printer is not available.
     */
    @Override
    protected synchronized void sendChunk() {
        if (!isAvailable) {
            isHeld = true;
            return;
        }
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Send at once.
            }
        }
        super.sendChunk();
    }

    /**
     * Called when data has been received back from the POS device. The reply to the final chunk
     * tells the event receiver and the print callback that the last chunk has been sent.
     *
     * @param data  The array of data that has been received back from the POS device.
     */
    public void dataReceived(byte[] data) {
        if (isLast && event != null) {
            event.onEvent(header, data);
        }
        if (isLast && printEvent != null) {
            printEvent.onEnded();
        }
    }

}
