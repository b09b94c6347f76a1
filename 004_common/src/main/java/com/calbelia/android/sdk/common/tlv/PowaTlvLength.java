package com.calbelia.android.sdk.common.tlv;

public class PowaTlvLength {

    /**
     * Largest encoded length form: one marker byte plus two length bytes, covering values up to
     * 65535.
     */
    public final static int MAX_SIZE_BYTES = 3;
    private final int value;


    /**
     * Creates a new instance with the given TLV length.
     *
     * @param value TLV length.
     */
    public PowaTlvLength(int value) {
        this.value = value;
    }

    /**
     * Creates a new instance with the given TLV length.
     */
    public static PowaTlvLength newInstance(int value) {
        return new PowaTlvLength(value);
    }

    /**
     * Creates a new instance by decoding the length value from the byte array.
     *
     * @param data         The byte array.
     * @param lengthOffset The offset to the length value.
     * @return The decoded PowaTlvLength object, or null if the offset is past the end of the data
     * or the length cannot be decoded.
     */
    public static PowaTlvLength decodeLength(byte[] data, int lengthOffset) {

        PowaTlvLength powaTlvLength = null;

        if (lengthOffset < 0 || lengthOffset >= data.length)
            return null;

        // Byte 1: 0x81
        // Byte 2: Actual length (positive integer up to 255)
        if (data[lengthOffset] == (byte) 0x81) {

            if (lengthOffset + 1 >= data.length)
                return null;

            // Returns length as positive integer (byte data type in Java is signed)
            int length = data[lengthOffset + 1] & 0xFF;

            powaTlvLength = new PowaTlvLength(length);

            // Byte 1: 0x82
            // Bytes 2 and 3: Actual length
        } else if (data[lengthOffset] == (byte) 0x82) {

            if (lengthOffset + 2 >= data.length)
                return null;

            // Get the 2 bytes as an unsigned big-endian value
            int length = ((data[lengthOffset + 1] & 0xFF) << 8) | (data[lengthOffset + 2] & 0xFF);

            powaTlvLength = new PowaTlvLength(length);
        } else {
            // A single-byte length must be 0..127; a byte with the top bit set other than 0x81 or
            // 0x82 is rejected.
            if (data[lengthOffset] < 0)
                return null;
            powaTlvLength = new PowaTlvLength(data[lengthOffset]);
        }

        return powaTlvLength;
    }

    /**
     * Gets the number of bytes used to store the length when encoded.
     *
     * @return 1, 2 or 3 bytes.
     */
    public int getNumOfBytesToEncodedLength() {
        // Must mirror decodeLength: values 0..127 take one byte, 128..255 take 0x81 plus one byte,
        // and larger ones 0x82 plus two bytes. A value from a non-minimal encoding, such as 0x81
        // 0x05, reports 1 here, not the 2 bytes actually read.
        if (value < 128)
            return 1;
        else if (value <= 255)
            return 2;
        else
            return 3;
    }

    /**
     * Writes the encoded length (1, 2 or 3 bytes, as decodeLength reads them) into the buffer.
     */
    public void encodeData(byte[] buffer, int offset) {
        if (value < 128) {
            buffer[offset] = (byte) value;
        } else if (value <= 255) {
            buffer[offset] = (byte) 0x81;
            buffer[offset + 1] = (byte) value;
        } else {
            buffer[offset] = (byte) 0x82;
            buffer[offset + 1] = (byte) (value >> 8);
            buffer[offset + 2] = (byte) value;
        }
    }

    /**
     * Gets the length of TLV.
     */
    public int getValue() {
        return value;
    }
}
