package com.calbelia.android.powapos.common.communication.usbsocket;

import android.util.Log;

/**
 * Reassembles length-prefixed packets from USB chunks; the first two bytes are a little-endian
 * total length, including the prefix, of at most MAX. Complete packets are queued for pop.
 */
public class UsbPacketChecker
{
    private static final String TAG = "Dana at UsbPacketChecker";

    //TODO: what happens if the usb disconnects at the middle of this operation?
    byte[] onePacket = new byte[MAX];
    int tail, length;
    UsbCommandQueue respQueue = new UsbCommandQueue();
    final static int MAX = 256;

    public UsbPacketChecker()
    {
        clean();
    }
    
    public void insert(byte[] chunk, int chunkLength)
    {

        // Reads the length from the prefix already stored, so 0 means no packet is in progress.
        length = getLength();
        // first we need to set the length for a new packet
        if (length == 0)
        {
            // Invalid length: the whole chunk is discarded.
            if (!setLength(chunk, chunkLength))
            {
                return;
            }
        }

        Log.d(TAG, "waiting for a length of: " + Integer.toString(length));

        // we insert the chunk the packet but left us some space for the next chunk
        if (length > chunkLength + tail)
        {
            System.arraycopy(chunk, 0, onePacket, tail, chunkLength);
            tail += chunkLength;
            Log.d(TAG, "already inserted: " + tail);
        }
        // the chunk "completes" the packet
        else if (length == chunkLength + tail)
        {
            System.arraycopy(chunk, 0, onePacket, tail, chunkLength);

            byte[] newPacket = new byte[length];
            System.arraycopy(onePacket, 0, newPacket, 0, newPacket.length);
            respQueue.put(newPacket);

            Log.d(TAG, "already inserted: " + (tail+chunkLength));
            Log.d("Dana", "inserting a new packet to queue, actual size: " + respQueue.size());
            clean();
        }
        // the chunk has a blended packet
        else
        {
            // first we complete the packet
            int endLength = length - tail;
            System.arraycopy(chunk, 0, onePacket, tail, endLength);

            byte[] newPacket = new byte[length];
            System.arraycopy(onePacket, 0, newPacket, 0, newPacket.length);
            respQueue.put(newPacket);

            Log.d(TAG, "already inserted: " + (tail+endLength));
            Log.d("Dana", "inserting a blended packet to queue, actual size: " + respQueue.size());
            clean();

            // then we enter the begin of the next packet
            int blendedChunkLength = chunkLength-endLength;
            Log.d(TAG, "inserting in next packet: " + blendedChunkLength);
            byte[] blendedChunk = new byte[blendedChunkLength];
            System.arraycopy(chunk, endLength, blendedChunk, 0, blendedChunk.length);

            insert(blendedChunk, blendedChunkLength);
        }
    }

    private int getLength()
    {
        // Little-endian: bytes 0x0A, 0x00 give 10.
        length = (0xFF & onePacket[1]) << 8 | (0xFF & onePacket[0]);
        // Only the low byte is stored so far; a zero low byte can only belong to a MAX packet.
        if (length == 0 && tail == 1)
        {
            length = MAX;
        }
        return length;
    }

    private boolean setLength(byte[] firstChunk, int firstChunkLength)
    {
        // If the current chunk lenght is >= 2 we get the
        // length from the chunk
        if (firstChunkLength >= 2)
        {
            length = (0xFF & firstChunk[1]) << 8 | (0xFF & firstChunk[0]);
        }
        // If the chunk is only one byte length, the length
        // will be at the beginning of the next chunk
        else
        {
            // With a one-byte chunk only the low byte is known; the high byte is taken from the
            // second chunk later through getLength. A zero low byte can only mean MAX.
            length = 0xFF & firstChunk[0];
            if (length == 0)
            {
                length = MAX;
            }
        }

        // 0 is rejected because 0 marks no packet in progress; above MAX would overflow onePacket.
        if (length <= MAX && length != 0)
        {
            Log.d(TAG, "setting a length of: " + Integer.toString(length));
            return true;
        }
        else
        {
            Log.d(TAG, "Received an invalid length value: " + length);
            return false;
        }
    }

    /**
     * Returns whatever partial packet has been gathered and drops the assembly state.
     */
    public byte[] getOnePacket()
    {
        byte[] incompleteResponse = new byte[tail];
        System.arraycopy(onePacket, 0, incompleteResponse, 0, tail);
        clean();
        return incompleteResponse;
    }

    public boolean isEmpty()
    {
        return respQueue.isEmpty();
    }

    public byte[] pop()
    {
        return respQueue.getNext();
    }

    private void clean()
    {
        Log.d("Dana", "Cleaning packetChecker variables");
        tail = 0;
        length = 0;
        // Zeroing the prefix bytes makes getLength return 0, so the next chunk starts a new
        // packet.
        onePacket[1] = onePacket[0] = 0;
    }
}
