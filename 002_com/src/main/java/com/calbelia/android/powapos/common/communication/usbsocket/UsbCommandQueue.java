/*
 * First-in first-out queue of byte arrays: put and addLast both append at the tail, and getNext
 * removes from the head, returning null when the queue is empty.
 */
package com.calbelia.android.powapos.common.communication.usbsocket;

import java.util.LinkedList;

public class UsbCommandQueue
{
    private LinkedList<byte[]> commandQueue;

    public UsbCommandQueue()
    {
        commandQueue = new LinkedList<byte[]>();
    }

    public byte[] getNext()
    {
        return commandQueue.poll();
    }

    public void put(byte[] usbCommand)
    {
        commandQueue.addLast(usbCommand);
    }

    public void addLast(byte[] usbCommand)
    {
        put(usbCommand);
    }

    public boolean isEmpty()
    {
        return commandQueue.isEmpty();
    }

    public int size()
    {
        return commandQueue.size();
    }
}
