package com.calbelia.android.powapin.internal.protocol;

/**
 * Reserved for future use. The RFU field is compulsory and has a fixed size (8 bits)
 * Required by POWA for general processing.
 */
public class Rfu {

    public static final int SIZE = 1;

    private static final byte DATA = (byte) 0x00;

    private Rfu() {
        // Default constructor
    }

    /**
     * Creates an instance of the Reserved for Future Rfu data field.
     *
     * @return Future usage data.
     */
    public static Rfu newInstance() {

        return new Rfu();
    }

    /**
     * Checks if the RFU field contains a valid {@link #DATA} value.
     *
     * @param data       Data provide to be processed.
     * @param offset     Data offset provide to be processed.
     * @return Flag indicating if given data matches {@link #DATA}.
     */
    public static boolean isValid(byte[] data, int offset) {

        // The byte must be zero. There is no bounds check, so the caller must ensure the offset is
        // inside the array.
        return data[offset] == DATA;
    }

    /**
     * Gets the Rfu data byte for this instance. Used to check the message header and add data for availability for the future.
     *
     * @return Rfu data byte.
     */
    public byte getData() {
        return DATA;
    }

    /**
     * Adds Rfu bytes to the message header.
     *
     * @param buffer     Buffer to be edited with RFU byte data at offset.
     * @param offset     Edit the given buffer by a specified offset.
     */
    public void encodeData(byte[] buffer, int offset) {

        // Always writes zero, whatever the instance.
        buffer[offset] = DATA;
    }
}
