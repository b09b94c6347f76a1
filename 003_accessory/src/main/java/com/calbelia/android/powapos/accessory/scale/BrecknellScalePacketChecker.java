package com.calbelia.android.powapos.accessory.scale;

import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.common.communication.usbsocket.UsbCommandQueue;
import com.calbelia.android.sdk.common.utils.TimeoutThread;

import java.util.Arrays;

/**
 * Assembles scale replies, which begin at LF and end at the byte 0x03, into whole messages queued
 * for pop().
 */
class BrecknellScalePacketChecker {
    private static final String TAG = "BrecknellScalePacketChecker";
    static final int MAX = 128;
    UsbCommandQueue respQueue; //response to command
    TimeoutThread timeoutThread;
    byte[] receivingBuffer = new byte[MAX];//buffer used for packet receiving
    int offset = 0; //reference offset to last position of bytes inserted into buffer

    private static final byte ETX = (byte)0x03;
    private static final byte LF = (byte)0x0A;

    public BrecknellScalePacketChecker(){
        respQueue = new UsbCommandQueue();
    }

    public synchronized void insert(byte[] chunck){
        int i = 0;
        // A new message is taken only from an LF onward; any bytes before it, or a whole chunk
        // with no LF, are discarded.
        if(offset == 0)	// meanning it is start of the packet
        {
            // find LF if it is first byte in packet
            int lfIdx = getLFIndex(chunck);
            if(lfIdx < 0)	// return, because don't found LF
                return;
            else	// start the circle at LF because it is first byte of packet
                i = lfIdx;
        }
        for(; i < chunck.length ; i++)	// find ETX
        {
            // Once 128 bytes collect without a terminator, the partial message is dropped and an
            // LF is needed to resume.
            if(offset >= MAX)	// packet longer than buffer, drop it
            {
                PowaLog.getInstance().logInternal(
                        TAG,
                        "discarding packet exceeding buffer size");
                clean();
                return;
            }
            // The high bit is masked off before the comparison, so 0x83 also ends a message.
            if(((byte)(0x7f & chunck[i])) == ETX)	// go in it after find ETX
            {
                receivingBuffer[offset++] = chunck[i];// copy ETX
                insertMessageToScaleResponseQueue();
                // after if findeint ETX in chunk there maybe LF part of next packet , to do that
                // run method on next bytes in chunk
                if(i < chunck.length - 1)	// if chunk has blended package on next bytes
                {
                    PowaLog.getInstance().logInternal(
                            TAG,
                            "moving to next blended package");
                    // Leftover bytes are handled recursively, and since offset is now 0 they must
                    // contain an LF to start the next message.
                    insert(Arrays.copyOfRange(chunck, i + 1, chunck.length));
                }
                return;// exit because found ETX and processed packet
            }
            else
                receivingBuffer[offset++] = chunck[i];
        }
    }

    // Method is searching LF in chunk and if finds it returns it's index
    int getLFIndex(byte[] chunk)
    {
        int i;
        for(i = 0; i < chunk.length; i++)
        {
            if(chunk[i] == LF)
                return i;
        }
        return -1;
    }

    void insertMessageToScaleResponseQueue()
    {
        PowaLog.getInstance().logInternal(
                TAG,
                "Inserting a complete scale message");
        // Only the filled part of the buffer is copied, so the queued array stays valid after the
        // buffer is reused.
        respQueue.addLast(Arrays.copyOf(receivingBuffer, offset));
        offset = 0;
    }

    public boolean isEmpty() {
        return respQueue.isEmpty();
    }

    public byte[] pop() {
        return respQueue.getNext();
    }

    public void clean(){
        offset = 0;
    }

    void startTimeoutThread(){
        //start timeout thread
        timeoutThread = new TimeoutThread(2000, TAG, new TimeoutThread.Action() {
            @Override
            public void onKilled() {

            }

            @Override
            public void onTimeout() {
                BrecknellScalePacketChecker.this.clean();
            }
        });
        timeoutThread.start();
    }

    void stopTimeoutThread(){
        //stop timeout thread
        timeoutThread.stop();
    }
}
