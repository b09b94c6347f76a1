package com.calbelia.android.powapin.internal.protocol;

import com.calbelia.android.powapin.internal.util.ByteUtils;

/**
 * Start Tag is the first field in the message header and denotes the start of the message.
 * This has a fixed length of 4 bytes and contains a fixed value of “POWA” (ASCII code values 0x50, 0x4F, 0x57, 0x41).
 */
public class ST {

    /**
     * Start tag size.
     */
    public static final int SIZE = 4;

    /**
     * Start tag data bytes.
     */
    private static final byte[] data = new byte[]{(byte) 'P', (byte) 'O', (byte) 'W', (byte) 'A'};

    /**
     * Creates an instance of the Start Tag data field.
     *
     * @return Start Tag.
     */
    public static ST newInstance() {

        return new ST();
    }

    /**
     * Checks if first byte is start tag byte.
     *
     * @param value Single byte to check.
     * @return True if matches first byte of start tag.
     */
    public static boolean isFirstByte(byte value) {
        return ST.data[0] == value;
    }

    /**
     * Validates if the given data contains a valid Start Tag: {@link #data} (POWA).
     *
     * @param rawData    Raw data to be processed.
     * @param offset     Data offset to be processed.
     * @return Flag indicating if given data contains {@link #data} (POWA).
     */
    public static boolean isValid(byte[] rawData, int offset) {

        int offsetCounter = offset;

        // There is no bounds check. Four bytes must exist from the offset, which isValidHeader
        // ensures beforehand.
        if (ST.data[0] != rawData[offsetCounter]) {
            return false;
        }

        offsetCounter++;

        if (ST.data[1] != rawData[offsetCounter]) {
            return false;
        }

        offsetCounter++;

        if (ST.data[2] != rawData[offsetCounter]) {
            return false;
        }

        offsetCounter++;

        return ST.data[3] == rawData[offsetCounter];
    }

    /**
     * Get the Start Tag data bytes as a hexadecimal string.
     *
     * @return Start Tag data bytes in hexadecimal form.
     */
    public static String getDataAsString() {

        return ByteUtils.byteArrayToHexString(ST.data);
    }

    /**
     * Gets as byte at a specific location.
     *
     * @param index The index offset within the header start tag.
     * @return The byte at the desired offset, or 0 if the index is past the start tag.
     */
    public static byte byteAtOffset(int index) {

        // An index past the tag gives 0. A negative index throws ArrayIndexOutOfBoundsException.
        if (index >= ST.SIZE) {
            return 0;
        }

        return ST.data[index];
    }

    /**
     * Gets the encoded start tag which is ready to be placed on the message header.
     * <p>
     * The start tag of the packet is defined as “POWA” (ASCII code values 0x50, 0x4F, 0x57 and 0x41) and it defines the start of the message that is being passed to the reader.
     *
     * @return The byte array containing "POWA" bytes only.
     */
    public byte[] encodeToBytes() {

        byte[] buffer = new byte[ST.SIZE];
        encodeData(buffer, 0);
        return buffer;
    }

    /**
     * Encodes the start tag data bytes into a given buffer at a desired offset.
     *
     * @param buffer Data buffer to add the start tag to.
     * @param offset The offset within the given buffer to set the start tag to.
     */
    public void encodeData(byte[] buffer, int offset) {

        int offsetCounter = offset;

        // will raise out of index exception if buffer size not large enough.
        buffer[offsetCounter++] = ST.data[0];
        buffer[offsetCounter++] = ST.data[1];
        buffer[offsetCounter++] = ST.data[2];
        buffer[offsetCounter] = ST.data[3];
    }

    /**
     * Gets as the size of the content field.
     *
     * @return ST bytes length.
     */
    public int getSize() {
        return ST.SIZE;
    }

    @Override
    public String toString() {

        return "ST{data=POWA}";
    }
}
