/*
 * Reads two values from a device response: bytes 0 to 2 give the packet size and bytes 3 to 5 the
 * initial position. BigInteger reads each as a big-endian signed number, so 00 04 00 gives 1024
 * and a first byte of 0x80 or more gives a negative value.
 */
package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.util.ByteUtils;

import java.math.BigInteger;

public class RemoteFirmwareUpdate  {

    private static final int PACKET_SIZE_LENGTH = 3;
    private static final int INITIAL_POSITION_LENGTH = 3;

    private static final int BYTE_LENGTH = 3;

    private int packetSize;
    private int initialPosition;

    private RemoteFirmwareUpdate(int packetSize, int initialPosition){
        this.packetSize = packetSize;
        this.initialPosition = initialPosition;
    }

    public static RemoteFirmwareUpdate newInstance(byte[] data){

        byte[] packetSizeData = ByteUtils.subArray(data, 0, PACKET_SIZE_LENGTH);
        byte[] initialPositionData = ByteUtils.subArray(data, PACKET_SIZE_LENGTH, INITIAL_POSITION_LENGTH);

        return new RemoteFirmwareUpdate(new BigInteger(packetSizeData).intValue(), new BigInteger(initialPositionData).intValue());
    }

    public int getPacketSize() {
        return packetSize;
    }

    public int getInitialPosition() {
        return initialPosition;
    }
}
