/*
 * Streams firmware bytes to the device in 200-byte chunks, each laid out as header space, command
 * byte 0xF3 and data. Each reply is checked against the expected inward sequence. A match advances
 * the sequence and sends the next chunk while sending is in progress; otherwise it hands the reply
 * to dataReceived. Progress then goes to the firmware or bootloader callback. A mismatch resets
 * the inward sequence, reports through event and skips the progress callback. No timeout runs
 * during the transfer.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallbackIntMgr;

import java.util.ArrayList;

/**
 * class TSeriesRequestUpdateDataMsg
 * Purpose: msg class to send MCU update data in chunks
 * */
class TSeriesRequestUpdateDataMsg extends PowaReqMsg
{
    /**
     * When true, progress goes to the bootloader progress callback instead of the firmware one.
     */
    public boolean isUpdatingBoot = false;
    public TSeriesRequestUpdateDataMsg(PowaDeviceConn connection, Receiver messageReceiver, byte[] firmwareContent)
    {
        super(connection, messageReceiver);

        // Keeps a reference to the caller's array rather than a copy.
        this.data = firmwareContent;

        hasSequence = true;
        timeout = 60000;
    }

    public float getUpdatePercent()
    {
        float percent = 0;
        if(super.dataChunks != null && super.dataChunks.size() > 0)
        {
            // With three chunks and currentChunk at 1 this gives 33.33, which onReceive truncates
            // to 33.
            percent = ((currentChunk/(float)super.dataChunks.size())*100);
        }
        return percent;
    }

    @Override
    public void dataReceived(byte[] data_)
    {

        try
        {
            new PowaMsgHeader(data_);
            byte[] onlyData = getOnlyData(data_);
            notify(onlyData, getDataConverted(onlyData, "."));
        }
        catch(Exception e)
        {

        }
    }

    @Override
    protected void sendData(byte[] data) {
        isSending = true;
        currentChunk = 0;
        // totalChunk also serves as the chunk size here.
        totalChunk = 200;
        int defaultChunk = totalChunk;
        int dataLength = data.length;
        this.dataChunks = new ArrayList<>();
        if (dataLength == 0) //empty data is sent as a single empty chunk
        {
            byte[] extraData = new byte[PowaMsgHeader.HEADER_LENGTH];
            dataChunks.add(extraData);
            sendChunk();
            return;
        }

        //full chunks in order
        for (int i = 0; i < dataLength - defaultChunk + 1; i += defaultChunk)
        {
            // For 450 bytes the loop takes offsets 0 and 200; offset 400 is past 450 - 200, so the
            // loop stops and 50 bytes are left for the remainder chunk.
            byte[] copy = copyOfRange(data, i, i + defaultChunk);
            dataChunks.add(copy);
        }

        //remaining bytes as the last chunk
        if (dataLength % defaultChunk != 0) {
            // A length that is an exact multiple of 200 adds no remainder chunk.
            byte[] copy = copyOfRange(data, dataLength - dataLength % defaultChunk, dataLength);
            this.dataChunks.add(copy);
        }
        sendChunk();
    }

    @Override
    protected byte[] copyOfRange(byte[] original, int start, int end) {
        // A 200-byte slice becomes 200 + HEADER_LENGTH + 1 bytes, and the header bytes are left
        // zero here.
        byte[] newArray = new byte[end - start + PowaMsgHeader.HEADER_LENGTH + 1]; //5 for header, 1 for command
        int index = PowaMsgHeader.HEADER_LENGTH;
        newArray[index] = (byte)0xF3;
        for (int i = start; i < end; i++)
        {
            index++;
            newArray[index] = original[i];
        }
        return newArray;
    }

    @Override
    public void onReceive(byte[] data)
    {
        try
        {
            stopTimeout();
            // Byte 4 of the reply holds its sequence number; a reply shorter than 5 bytes throws,
            // and the catch calls reset().
            int receivedSequence =  (data[4] & 0xff);
            if (receivedSequence != PowaMsgHeader.getSequenceInward(header.getDeviceType()))
            {
                PowaMsgHeader.setSequenceInward(header.getDeviceType(), 0x00);
                if (event!= null)
                    event.onError("");
                return;
            }

            PowaMsgHeader.incSequenceIn(header.getDeviceType()); //everytime we receive msg, we increase the counter
            if (isSending) {
                sendChunk();
            }
            else
            {
                dataReceived(data);
            }

            if (!isUpdatingBoot)
                PowaPeripheralCallbackIntMgr.getInstance().onMCUFirmwareUpdateProgress((int) getUpdatePercent());
            else
                PowaPeripheralCallbackIntMgr.getInstance().onMCUBootloaderUpdateProgress((int) getUpdatePercent());

        }
        catch (Exception ex)
        {
            this.reset();
        }
    }

    //no timeout while sending update chunks
    @Override
    protected void startTimeout() {

    }
}
