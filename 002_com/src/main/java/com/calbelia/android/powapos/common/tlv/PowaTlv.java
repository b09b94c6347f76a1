/*
 * Holds one decoded TLV element, tag and value bytes plus its length, as TlvUtils.getTlv builds
 * it; equality and hashing go by contents, so two elements parsed separately from the same bytes
 * match.
 */
package com.calbelia.android.powapos.common.tlv;

import java.util.Arrays;

public class PowaTlv {
    private final byte[] tag;
    private final PowaTlvLength len;
    private final byte[] data;

    public PowaTlv(byte[] tag, PowaTlvLength len, byte[] data) {
        this.tag = tag;
        this.len = len;
        this.data = data;
    }

    public byte[] getTag() {
        return tag;
    }

    public PowaTlvLength getLen() {
        return len;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PowaTlv)) {
            return false;
        } else {
            // Lengths compare by getValue because PowaTlvLength keeps Object's identity equals;
            // two separate instances both holding 5 must still count as equal.
            return (Arrays.equals(this.tag, ((PowaTlv) o).getTag()) &&
                    this.len.getValue() == ((PowaTlv) o).getLen().getValue() &&
                    Arrays.equals(this.data, ((PowaTlv) o).getData()));
        }
    }

    @Override
    public int hashCode() {
        int result = 17;

        for(byte aTag : this.tag)
            result = 31 * result + aTag;

        result = 31 * result + this.len.getValue();

        for(byte aData : this.data)
            result = 31 * result + aData;

        return result;
    }
}
