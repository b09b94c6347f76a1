/*
 * Base message that splits an outgoing payload into header-prefixed chunks and drives a
 * stop-and-wait exchange over a PowaDeviceConn. sendData builds the chunk list and sends the first
 * chunk. Each incoming reply reaches onReceive, which checks the per-device inward sequence. While
 * isSending is set, it answers by sending the next chunk; otherwise it passes the packet to the
 * subclass's dataReceived. Sequence counters live in static maps of PowaMsgHeader, so every
 * message for the same device type shares them.
 */
package com.calbelia.android.powapos.common.communication;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader.DeviceType;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader.MessageType;
import com.calbelia.android.powapos.common.utils.TimeoutThread;

import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;

public abstract class PowaMsg
{

    private static String TAG = "PowaMsg";

    public interface Event
    {

        void onError(String errorMessage);

        void onEvent(PowaMsgHeader header, byte[] data);
    }

    protected Event event;

    protected boolean hasCallback;

    protected PowaDeviceConn connection;

    protected PowaMsgHeader header;

    /**
     * Payload bytes per chunk; totalChunk is reset to this in the constructor and in sendData, so
     * its initial 40 is never used for splitting.
     */
    protected final int TOTAL_CHUNK = 250;
    protected int totalChunk = 40;

    /**
     * Stays false here, so sendChunk reads the outward sequence but never advances it unless a
     * subclass sets this.
     */
    protected boolean hasSequence = false;

    protected boolean isSending = false;

    protected ArrayList<byte[]> dataChunks;
    protected int currentChunk = 0;

    protected byte[] data;

    TimeoutThread timeout = null;

    public PowaMsg(PowaDeviceConn connection)
    {
        this.header = new PowaMsgHeader();
        isSending = false;
        totalChunk = TOTAL_CHUNK;
        this.connection = connection;
        this.hasCallback = true;
        this.header.setMessageType(MessageType.DATA);
    }

    public void setEventReceiver(Event value)
    {
        event = value;
    }

    public boolean isSending()
    {
        return isSending;
    }

    public abstract void dataReceived(byte[] data);

    public void onReceive(byte[] data)
    {
        try
        {
            this.stopTimeout();

            PowaMsgHeader header = new PowaMsgHeader(data);
            // A packet shorter than its header's declared length is ignored without touching the
            // sequence counters.
            if (data.length < header.getLength())
            {
                return;
            }
            // Rotation sensor and cash drawer packets skip the sequence check and go straight to
            // the Event listener with the header removed.
            if (header.getDeviceType().equals(DeviceType.ROTATION_SENSOR) || header.getDeviceType().equals(DeviceType.CASH_DRAWER))
            {
                byte[] onlyData = getOnlyData(data);
                if (event != null)
                {
                    event.onEvent(header, onlyData);
                }
                return;
            }

            // Masks the signed header byte to 0..255; for example, a stored 0xC8 reads as -56 and
            // becomes 200, matching the unsigned counter.
            int receivedSequence = (header.getSequence() & 0x0FF);
            if (receivedSequence != header.getSequenceInward(header.getDeviceType()))
            {
                String errorMsg = "Error sequence number: is " + String.valueOf(receivedSequence) + " and must be " + String.valueOf(header.getSequenceInward(header.getDeviceType()));
                PowaLog.getInstance().log("SequenceError", errorMsg);
                sendError(errorMsg);
                return;
            }
            // The counter only advances for an accepted packet, so after a mismatch the next
            // packet is still expected to carry the old number.
            header.incSequenceIn(header.getDeviceType());

            if (isSending)
            {
                sendChunk();
            }
            else
            {
                dataReceived(data);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including an unknown device byte that makes getDeviceType return null
            // before equals is called on it, drops the chunk state through reset.
            this.reset();
        }
    }

    public void send()
    {
        try
        {
            sendData(data);
        }
        catch (Exception ex)
        {
            this.reset();
        }

    }

    public void reset()
    {
        isSending = false;
        currentChunk = 0;
        if (dataChunks != null)
        {
            dataChunks.clear();
        }
        dataChunks = null;
    }

    protected void sendData(byte[] data)
    {
        if (header.getMessageType().equals(MessageType.DATA))
        {
            isSending = true;
        }
        currentChunk = 0;
        totalChunk = TOTAL_CHUNK;
        // Example: 600 bytes with chunk size 250 give full chunks at offsets 0 and 250, since the
        // loop runs while i < 351. The 100-byte remainder from offset 500 follows, giving three
        // chunks of 255, 255 and 105 bytes once header room is added.
        int chunkSize = totalChunk, len = data.length;
        dataChunks = new ArrayList<byte[]>();
        if (len == 0)
        {
            // An empty payload still sends one header-only chunk, which declares a length of 5.
            byte[] dataChunk = new byte[PowaMsgHeader.HEADER_LENGTH];
            dataChunks.add(dataChunk);
            sendChunk();
            return;
        }
        for (int i = 0; i < len - chunkSize + 1; i += chunkSize)
        {
            byte[] chunk = copyOfRange(data, i, i + chunkSize);
            dataChunks.add(chunk);
        }
        if (len % chunkSize != 0)
        {

            byte[] chunk = copyOfRange(data, len - len % chunkSize, len);
            dataChunks.add(chunk);
        }
        sendChunk();
    }

    protected void sendChunk()
    {
        int size = dataChunks.size();
        if (currentChunk < 0 || currentChunk >= size)
        {
            return;
        }
        byte[] dataChunk = dataChunks.get(currentChunk);
        // The declared length covers both header and payload, for example 255 for a full chunk.
        header.setLength(dataChunk.length);
        header.setSequence(header.getSequenceOutward(header.getDeviceType()));
        dataChunk = header.copyHeaderTo(dataChunk);
        if (hasSequence)
        {
            header.incSequenceOut(header.getDeviceType());
        }
        currentChunk++;
        if (currentChunk >= dataChunks.size())
        {
            // Sending stops on the last chunk so the following reply is treated as data, not as a
            // request for more. The chunks are kept for resendChunk.
            isSending = false;
        }

        // MCU messages whose first data byte is 0x04 are sent without a timer
        if (!header.getDeviceType().equals(DeviceType.MCU) || dataChunk.length <= PowaMsgHeader.HEADER_LENGTH || dataChunk[PowaMsgHeader.HEADER_LENGTH] != 0x04)
        {
            PowaLog.getInstance().log(TAG, "Timer started");
            this.startTimeout(500);
        }

        String hexData = String.valueOf(Hex.encodeHex(dataChunk));
        PowaLog.getInstance().log(TAG, "Data to send: (" + hexData + ") ");
        connection.send(dataChunk);

        if (size == 1 && !hasCallback)
        {
            isSending = false;
        }
    }

    protected byte[] copyOfRange(byte[] src, int start, int end)
    {
        // Leaves room for the header in the first bytes
        byte[] dataChunk = new byte[end - start + PowaMsgHeader.HEADER_LENGTH];
        int c = PowaMsgHeader.HEADER_LENGTH;
        for (int i = start; i < end; i++)
        {
            dataChunk[c++] = src[i];
        }
        return dataChunk;
    }

    /**
     * Strips the 5-byte header, so an 8-byte packet yields its last 3 bytes; packets of 5 bytes or
     * fewer give an empty array.
     */
    public static byte[] getOnlyData(byte[] data)
    {
        if (data.length <= PowaMsgHeader.HEADER_LENGTH)
        {
            return new byte[0];
        }
        byte[] result = new byte[data.length - PowaMsgHeader.HEADER_LENGTH];
        for (int i = PowaMsgHeader.HEADER_LENGTH; i < data.length; i++)
        {
            result[i - PowaMsgHeader.HEADER_LENGTH] = data[i];
        }
        return result;
    }

    protected void resendChunk()
    {
        PowaLog.getInstance().log(TAG, this.toString());
        // Steps back so sendChunk rebuilds and sends the chunk sent last; this also works after
        // the final chunk because the list is kept until reset.
        currentChunk--;
        sendChunk();
    }

    protected void startTimeout(int time)
    {
    }

    /**
     * Drops the timeout reference and reports the message to the Event listener, if one is set.
     */
    private void sendError(String message)
    {
        timeout = null;

        if (event != null)
        {
            event.onError(message);
        }
    }

    protected void stopTimeout()
    {
    }

}
