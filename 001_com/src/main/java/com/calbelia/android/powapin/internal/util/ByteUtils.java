package com.calbelia.android.powapin.internal.util;

import com.calbelia.android.sdk.common.tlv.PowaTlvLength;
import com.calbelia.android.powapin.internal.protocol.Tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class provides the utilities
 */
public final class ByteUtils {

  /** Prevent this class from being instantiated. */
  private ByteUtils() {
    // do nothing
  }

  /**
   * Converts the given byte array to a hex string.
   *
   * @param value the byte array to be converted to a string
   * @return String representation of byte array
   */
  public static String byteArrayToHexString(byte[] value) {
    // Null input throws NullPointerException here.
    return byteArrayToHexString(value, 0, value.length);
  }

  /**
   * Converts the given byte array to a hex string.
   *
   * @param value the byte array to be converted to a string
   * @param offset offset from start of byte array
   * @param length length of byte array to extract
   * @return String representation of byte until specified length
   */
  public static String byteArrayToHexString(byte[] value, int offset, int length) {
    StringBuilder hexString = new StringBuilder();
    hexString.append("0x");
    for (int i = 0; i < length; i++) {
      // Masking with 0xFF stops sign extension, so a byte of -1 gives "ff" rather than "ffffffff".
      String hex = Integer.toHexString(0xFF & value[i + offset]);
      if (hex.length() == 1) {
        // could use a for loop, but we're only dealing with a single byte
        hexString.append("0");
      }
      hexString.append(hex);
    }
    return hexString.toString();
  }

  /**
   * Combines nibbles to form a byte.
   *
   * @param leftNibble the left nibble to be combined
   * @param rightNibble the right nibble to be combined
   * @return returns the combined byte
   */
  public static byte combineNibbles(int leftNibble, int rightNibble) {
    // Nibbles are not masked to 4 bits, so a left value above 15 spills into the high bits; for
    // example, left 1 and right 2 give 0x12.
    return (byte) ((0xFFFF & rightNibble) | ((0xFFFF & leftNibble) << 4));
  }

  /**
   * Converts a byte array to a corresponding integer representation.
   *
   * @param b the byte arry that needs to be converted
   * @return an int representation of the byte array b
   */
  public static int byteArrayToInt(byte[] b) {
    if (b.length != 4) {
      throw new IllegalArgumentException("Size of array is not 4");
    }
    // Big-endian: {0x00,0x00,0x01,0x02} gives 258.
    return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
  }

  /**
   * Converts the given hex string to a byte array. A leading "0x" is skipped. e.g.
   * "AA11223342"
   *
   * @param hexString the hex string to be converted
   * @return the byte array that represents the hex string
   */
  public static byte[] hexStringToByteArray(String hexString) {

    String s = hexString.trim();
    // The prefix test uses the untrimmed string, so " 0x12" keeps "0x" and the x digit decodes as
    // -1. An odd length drops the last char into an out-of-bounds access.
    if (hexString.startsWith("0x")) {
      s = hexString.substring(2);
    }
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] =
          (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Given an integer, this method returns the minimum number of bytes needed to store the integer.
   *
   * @param i the integer to me converted to bytes
   * @return the minimum number to store int i assuming each bit is 8 bits long
   */
  public static int minNumberOfBytesNeededToStoreInt(int i) {
    return minNumberOfBytesNeededToStoreInt(i, 8);
  }

  /**
   * Give an integer, this method returns the minmum number of bytes needed to store the integer.
   *
   * @param i the integer to be converted to bytes
   * @param numOfBits number of bits in each array element
   * @return the minimum number to store int i, assuming each bit is numOfBits long
   */
  public static int minNumberOfBytesNeededToStoreInt(int i, int numOfBits) {
    int counter = 0;
    int needs = i;
    // The result is always 1 to 4; zero gives 1 and 256 gives 2. Negative numbers never shift to
    // zero, so they give 4.
    for (int z = 0; z < 4; z++) {
      needs = needs >> numOfBits;
      counter++;
      if (needs == 0) {
        break;
      }
    }
    return counter;
  }

  /**
   * Convert a signed byte to an unsigned integer.
   *
   * @param b bytes
   * @return int equivalent of unsigned byte b
   */
  public static int signedByteToUnsignedInt(byte b) {
    return 0xff & b;
  }

  /**
   * Convert an unsigned int to an unsigned byte
   *
   * @param i integer to be converted
   * @return the unsigned byte representation of int i
   */
  public static byte unsignedIntToByte(int i) {
    return (byte) i;
  }

  /**
   * Method to convert decimal to BCD
   *
   * @param num number to be converted
   * @return BCD byte of the last two digits
   */
  public static byte decToBCDArray(int num) {
    int dig1;
    int dig2;
    int temp = num;
    // Only the last two decimal digits are kept: 1234 gives 0x34.
    dig2 = (byte) (temp % 10);
    temp = num / 10;
    dig1 = (byte) (temp % 10);
    return ByteUtils.combineNibbles(dig1, dig2);
  }

  /**
   * Method to return a sub array.
   *
   * @param content content to extract
   * @param startingOffset starting offset from which to extract
   * @param length number of bytes to extract
   * @return sub array to extracted
   */
  public static byte[] subArray(byte[] content, int startingOffset, int length) {
    // Out-of-range requests return an empty array rather than throwing.
    if (startingOffset < 0
        || length < 0
        || startingOffset > content.length
        || length > content.length - startingOffset) {
      return new byte[0];
    }

    byte[] result = new byte[length];

    for (int i = 0; i < length; i++) {
      result[i] = content[startingOffset + i];
    }

    return result;
  }

  /**
   * Convert a {@link List} of byte objects into a byte array.
   *
   * @param byteList list to convert to array
   * @return converted byte array
   */
  public static byte[] toArray(List<Byte> byteList) {
    byte[] byteArray = new byte[byteList.size()];
    int counter = 0;
    for (Byte b : byteList) {
      byteArray[counter++] = b;
    }
    return byteArray;
  }

  /**
   * Parse TLV byte array to map.
   *
   * @param byteArray data to parse to TLV
   * @return TLV map
   */
  public static HashMap<String, byte[]> parseTlvValues(byte[] byteArray) {
    if (byteArray == null) {
      return null;
    }
    HashMap<String, byte[]> tlvValues = new HashMap<>();
    for (int i = 0; i < byteArray.length; ) {
      byte[] tagBytes = {byteArray[i]};
      // A low 5 bits of all ones marks a two-byte tag here; longer tags are not followed in this
      // method.
      if ((tagBytes[0] & 0x1F) == 0x1F) {
        tagBytes = new byte[] {tagBytes[0], byteArray[++i]};
      }
      // The ++i steps past the last tag byte to the first length byte.
      PowaTlvLength decodedlenObject = PowaTlvLength.decodeLength(byteArray, ++i);
      i = i + decodedlenObject.getNumOfBytesToEncodedLength();
      byte[] tlvValue = ByteUtils.subArray(byteArray, i, decodedlenObject.getValue());
      // Keys are "0x"-prefixed lowercase hex; a repeated tag overwrites the earlier value.
      tlvValues.put(ByteUtils.byteArrayToHexString(tagBytes), tlvValue);
      i = i + decodedlenObject.getValue();
    }
    return tlvValues;
  }

  /**
   * Method to return a list of tags from data content.
   *
   * @param byteArray data to extract from
   * @return list of byte tags
   */
  public static List<byte[]> getTemplateList(byte[] byteArray) {
    List<byte[]> templateList = new ArrayList<>();
    int totalLength = 0;
    for (int i = 0; i < byteArray.length; ) {
      int newTagStartingPos = i;
      byte[] tagBytes = {byteArray[i]};
      if ((tagBytes[0] & 0x1F) == 0x1F) {
        tagBytes = new byte[] {tagBytes[0], byteArray[++i]};
      }
      PowaTlvLength decodedlenObject = PowaTlvLength.decodeLength(byteArray, ++i);
      // i advances past the whole element so the next pass starts on the next tag.
      i = i + decodedlenObject.getValue() + decodedlenObject.getNumOfBytesToEncodedLength();
      totalLength =
          tagBytes.length
              + decodedlenObject.getNumOfBytesToEncodedLength()
              + decodedlenObject.getValue();
      // Each entry is the full tag, length and value element, not just the value.
      templateList.add(ByteUtils.subArray(byteArray, newTagStartingPos, totalLength));
    }
    return templateList;
  }

  /**
   * Return the value for a specified tag.
   *
   * @param tlv data to extract
   * @param tags tag value to extract
   * @return Extraction of specified data tag
   */
  public static byte[] getValueForTag(byte[] tlv, Tags tags) {
    for (int i = 0; i < tlv.length; ) {
      int tagLen = 0;
      if ((tlv[i] & 0x1F) == 0x1F) {
        byte followingByte;
        do {
          tagLen = tagLen + 1;
          // Following tag bytes continue while bit 8 is set, so multi-byte tags of any length are
          // read.
          followingByte = tlv[i + tagLen];
        } while ((followingByte & 0b10000000) != 0);
      }
      tagLen = tagLen + 1;
      byte[] extractedTag = ByteUtils.subArray(tlv, i, tagLen);
      i = i + tagLen;
      PowaTlvLength decodedlenObject = PowaTlvLength.decodeLength(tlv, i);
      i = i + decodedlenObject.getNumOfBytesToEncodedLength();
      byte[] extractedValue = ByteUtils.subArray(tlv, i, decodedlenObject.getValue());
      if (Arrays.equals(extractedTag, tags.content)) {
        return extractedValue;
      } else {
        // Constructed templates are searched depth-first; the first match in document order wins.
        if (isTLVConstructed(extractedTag)) {
          byte[] tlvValue = getValueForTag(extractedValue, tags);
          // an empty result means the tag is not inside this template
          if (tlvValue.length > 0) {
            return tlvValue;
          }
        }
      }
      i = i + decodedlenObject.getValue();
    }
    // An empty array means the tag was not found, which recursive callers rely on.
    return new byte[0];
  }
  /**
   * Method to check if TLV is constructed else return false.
   *
   * @param byteArray byte array to check
   * @return true if constructed
   */
  public static boolean isTLVConstructed(byte[] byteArray) {
    if (byteArray.length < 1) {
      throw new UnsupportedOperationException("Tlv invalid");
    }
    // Bit 6 of the first tag byte (0x20) marks a constructed element.
    return (0x01 & (byteArray[0] >> 5)) == 0x01;
  }
}
