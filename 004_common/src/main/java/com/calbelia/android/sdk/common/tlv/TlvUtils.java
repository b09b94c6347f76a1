/*
 * Scans a flat run of TLV records for the first whose tag equals the requested one, decoding each
 * length through PowaTlvLength and skipping each non-matching value.
 */
package com.calbelia.android.sdk.common.tlv;

import com.calbelia.android.powapos.common.utils.ArrayUtils;

import java.util.Arrays;

public class TlvUtils {

    /**
     * Gets the TLV object from the input data given the specified tag.
     */
    public static PowaTlv getTlv(byte[] tag, byte[] data) {

        int numOfBytesProcessed = 0;

        while (numOfBytesProcessed < data.length) {

            byte[] powa_tag = new byte[1];

            PowaTlvLength powa_tlv_length;
            byte[] powa_tag_value;

            // Get tag
            powa_tag[0] = data[numOfBytesProcessed];
            // Low five bits all set mark a two-byte tag, e.g. 0x9F 0x02, while 0x5A stays
            // single-byte.
            if ((powa_tag[0] & 0x1F) == 0x1F) {        // It is multi-byte tag
                numOfBytesProcessed++;
                if (numOfBytesProcessed >= data.length)
                    return null;
                powa_tag = new byte[]{powa_tag[0], data[numOfBytesProcessed]};
            }
            numOfBytesProcessed++;

            // Get length. Minimum length is 1 byte.
            powa_tlv_length = PowaTlvLength.decodeLength(data, numOfBytesProcessed);
            if (powa_tlv_length == null)
                return null;
            // Moves past the length bytes, e.g. 0x81 0xC8 encodes 200 and consumes two bytes.
            numOfBytesProcessed += powa_tlv_length.getNumOfBytesToEncodedLength();

            // Rejects a declared length longer than the bytes left, e.g. 5 with 3 remaining, so
            // subArray stays in range.
            if (numOfBytesProcessed > data.length
                    || powa_tlv_length.getValue() > data.length - numOfBytesProcessed)
                return null;

            // Compare tags
            if (Arrays.equals(tag, powa_tag)) {

                // Get value using tag and length
                powa_tag_value = ArrayUtils.subArray(data, numOfBytesProcessed, powa_tlv_length.getValue());

                return new PowaTlv(powa_tag, powa_tlv_length, powa_tag_value);
            }

            numOfBytesProcessed += powa_tlv_length.getValue();
        }

        // Reached with no match, including for empty data.
        return null;
    }
}
