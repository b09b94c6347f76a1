package com.calbelia.android.powapos.common.tlv;

import com.calbelia.android.powapos.common.utils.ArrayUtils;

import java.util.Arrays;

public class TlvUtils {
    /**
     * Walks the TLV items one after another and returns the first whose tag matches, or null if
     * none does.
     */
    public static PowaTlv getTlv(byte[] tag, byte[] data) {
        byte[] currentTag;
        PowaTlvLength length = null;

        int offset = 0;

        while(offset < data.length) {
            currentTag = new byte[] { data[offset] };

            // Check if the next byte is used to encode the tag (i.e. bits 1-5 in the first byte are set to 1)
            // The actual tag is in the next byte
            if((currentTag[0] & 0x1F) == 0x1F) {
                // Two-byte tag: the second byte is taken and the offset moves onto it.
                if(offset + 1 >= data.length) {
                    return null;
                }
                currentTag = new byte[] { currentTag[0], data[++offset] };
            }

            // The length starts right after the last tag byte.
            length = PowaTlvLength.decodeLength(data, ++offset);

            if(length == null) {
                return null;
            }

            // After this the offset points at the value bytes.
            offset+= length.getNumOfBytesToEncodedLength();

            if(Arrays.equals(tag, currentTag)) {
                byte[] tlvValue = ArrayUtils.subArray(data, offset, length.getValue());

                return new PowaTlv(currentTag, length, tlvValue);
            }

            // Skips the value of an item that did not match and moves on to the next tag.
            offset+= length.getValue();
        }

        return null;
    }
}
