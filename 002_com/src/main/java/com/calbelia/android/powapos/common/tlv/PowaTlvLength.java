/*
 * Reads a TLV length field in short form or in the 81 and 82 long forms, and reports how many
 * bytes that field takes, which TlvUtils adds to the offset to reach the value.
 */
package com.calbelia.android.powapos.common.tlv;

import com.calbelia.android.powapos.common.utils.ArrayUtils;

import java.math.BigInteger;

public class PowaTlvLength {
    private final int value;

    public static final int MAX_SIZE_BYTES = 3;

    public PowaTlvLength(int value) {
        this.value = value;
    }

    public static PowaTlvLength decodeLength(byte[] data, int lengthOffset) {
        int value;

        if(lengthOffset >= data.length) {
            return null;
        }

        // 81 C8 gives 200; the mask keeps bytes above 127 positive.
        if(data[lengthOffset] == (byte) 0x81) {
            // Convert to a positive integer
            value = data[lengthOffset + 1] & 0xFF;

            return new PowaTlvLength(value);
        }
        else if(data[lengthOffset] == (byte) 0x82) {
            // 82 01 2C gives 256 + 44 = 300; signum 1 makes BigInteger read both bytes as
            // unsigned.
            byte[] lengthArray = ArrayUtils.subArray(data, lengthOffset + 1, 2);

            // Convert to a positive integer
            value = new BigInteger(1, lengthArray).intValue();

            return new PowaTlvLength(value);
        }
        else {
            return new PowaTlvLength(data[lengthOffset]);
        }
    }

    public int getNumOfBytesToEncodedLength() {
        int numOfBytes;

        // 0 to 127 use one byte, up to 255 need 81 plus one byte, larger values 82 plus two.
        if(this.value < 128) {
            numOfBytes = 1;
        } else if(this.value <= 255) {
            numOfBytes = 2;
        } else {
            numOfBytes = 3;
        }

        return numOfBytes;
    }

    public int getValue() {
        return this.value;
    }
}
