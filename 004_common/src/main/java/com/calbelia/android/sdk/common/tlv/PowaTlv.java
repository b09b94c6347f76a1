package com.calbelia.android.sdk.common.tlv;

import java.util.Arrays;

/*
 * A Type Length Value data structure.
 */
public class PowaTlv {

    private final byte[] tag;
    private final PowaTlvLength len;
    private final byte[] data;

    /**
     * Creates a new instance with the given tag, length and value.
     */
    public PowaTlv(byte[] tag, PowaTlvLength len, byte[] data) {
        this.tag = tag;
        this.len = len;
        this.data = data;
    }

    /**
     * Gets the TLV tag.
     */
    public byte[] getTag() {
        return tag;
    }

    /**
     * Gets the TLV length.
     */
    public PowaTlvLength getLen() {
        return len;
    }

    /**
     * Gets the encoded TLV value as byte array.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {

        // Also false for null. A null tag or data compares equal only to another null array, but
        // len must not be null or this throws.
        if (!(o instanceof PowaTlv))
            return false;

        // Tag
        if (!Arrays.equals(tag, ((PowaTlv) o).getTag()))
            return false;

        // Length
        if (len.getValue() != ((PowaTlv) o).getLen().getValue())
            return false;

        // Value
        return Arrays.equals(data, ((PowaTlv) o).getData());
    }

    /**
     * Consistent with equals: it hashes the same tag bytes, length value and data bytes, so equal
     * TLVs always hash alike.
     */
    @Override
    public int hashCode() {
        int result = 17;
        for (byte tagByte : tag)
            result = 31 * result + tagByte;
        result = 31 * result + len.getValue();
        // Throws NullPointerException if tag or data is null, while equals tolerates null arrays.
        for (byte valueByte : data)
            result = 31 * result + valueByte;

        return result;
    }
}
