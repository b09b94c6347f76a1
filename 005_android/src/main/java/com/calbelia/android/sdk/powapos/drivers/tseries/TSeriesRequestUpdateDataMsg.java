package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.ArrayList;

/**
 * Sends the new firmware update data to the POS device.
 */
class TSeriesRequestUpdateDataMsg extends PowaReqMsg {

    /**
     * Whether the bootloader, rather than the firmware, is being updated.
     */
    public boolean isUpdatingBoot = false;

    /**
     * Class Constructor
     * Creates a message that will be sent to the POS device.
     * The receiver is a function that will be called when the POS device sends back data.
     *
     * @param driver   The driver connection.
     * @param receiver The Receiver functor callback.
     * @param data     The data to send to the POS device.
     */
    public TSeriesRequestUpdateDataMsg(PowaDeviceConn driver, Receiver receiver, byte[] data) {
        super(driver, receiver);

        this.data = data;
        hasSequence = true;
        timeout = 60 * 1000;
    }

    /**
     * Returns the percentage of the update loaded on the POS device.
     *
     * @return The percentage of completion (0-100.0).
     */
    public float getUpdatePercent() {
        float percent = isLast ? 100 : 0;

        if (dataChunks != null && dataChunks.size() > 0) {
            percent = ((float) currentChunk / dataChunks.size()) * 100;
        }

        return percent;
    }

    /**
     * Called when data has been received back from the POS device.
     * @param data The array of data that has been received back from the POS device.
     */
    public void dataReceived(byte[] data) {
        try {
            new PowaMsgHeader(data);
            byte[] onlyData = getOnlyData(data);

            notify(onlyData, getDataConverted(onlyData, "."));
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Disables the timeout while updating.
     */
    protected void startTimeout() {}

    /**
     * Sends the data to the POS device.
     * The data is split up into chunks of 200 bytes, each sent to the POS device in turn.
     *
     * @param data  The data to send to the POS device.
     */
    protected void sendData(byte[] data) {
        isSending = true;
        currentChunk = 0;
        totalChunk = 200;

        int chunkSize = totalChunk;
        int len = data.length;

        dataChunks = new ArrayList<>();

        if (len == 0) {
            byte[] chunk = new byte[PowaMsgHeader.HEADER_LENGTH];
            dataChunks.add(chunk);
            sendChunk();
            return;
        }

        for (int i = 0; i < len - chunkSize + 1; i += chunkSize) {
            byte[] chunk = copyOfRange(data, i, i + chunkSize);
            dataChunks.add(chunk);
        }

        if (len % chunkSize != 0) {
            byte[] chunk = copyOfRange(data, len - len % chunkSize, len);
            dataChunks.add(chunk);
        }

        sendChunk();
    }

    /**
     * Copies a specific range of data from a byte array into a new chunk, leaving room for the
     * 5 header bytes followed by the update data command byte.
     *
     * @param original  Byte array to copy from.
     * @param from      From index, inclusive.
     * @param to        To index, exclusive.
     * @return          The byte array.
     */
    protected byte[] copyOfRange(byte[] original, int from, int to) {
        byte[] range = new byte[to - from + PowaMsgHeader.HEADER_LENGTH + 1];
        int j = PowaMsgHeader.HEADER_LENGTH;
        range[j] = (byte) 0xf3;

        for (int i = from; i < to; i++) {
            j++;
            range[j] = original[i];
        }

        return range;
    }

    /**
     * Called when the POS device responds back to the sent data.
     * @param data The array of data that has been received back from the POS device.
     */
    @Override
    public void onReceive(byte[] data) {
        try {
            stopTimeout();

            PowaMsgHeader.incSequenceIn(header.getDeviceType());

            if (!isLast) {
                sendChunk();
            } else {
                reset();
                dataReceived(data);
            }

            if (!isUpdatingBoot) {
                PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareUpdateProgress((int) getUpdatePercent());
            } else {
                PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateProgress((int) getUpdatePercent());
            }
        } catch (Exception e) {
            reset();
        }
    }

}
