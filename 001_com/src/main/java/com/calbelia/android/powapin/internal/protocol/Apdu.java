package com.calbelia.android.powapin.internal.protocol;

/**
 * An APDU is a 7816 compliant data structure used to send payload to and from the ICC. Application protocol data units (APDUs) are the communication units between a smart card reader and a smart card as part of ISO/IEC 7816 protocol specification.
 *  This class contains generic methods that derive more details when creating a concrete APDU instance.
 */
public class Apdu {

    /**
     * Extract a sub-portion from a byte array.
     *
     * @param data        The byte array to extract from.
     * @param startOffset The offset within the byte array to start looking.
     * @param endOffset   The offset within the byte array to stop looking.
     * @return The result as a byte array extracted from the given byte array.
     */
    public static byte[] getApdu(byte[] data, int startOffset, int endOffset) {

        // endOffset is exclusive, so start 2 and end 5 copy 3 bytes. Equal offsets give an empty
        // array, and an end before the start throws NegativeArraySizeException.
        int retListSize = endOffset - startOffset;
        byte[] apduList = new byte[retListSize];

        System.arraycopy(data, startOffset, apduList, 0, apduList.length);

        return apduList;
    }
}
