package com.calbelia.android.powapin.internal.util;

/**
 * This utility provides tools for calculating and checking LRC
 */
public final class LrcUtils {

  /** Prevent this class from being instantiated. */
  private LrcUtils() {
    // do nothing
  }

  /**
   * Calculate the LRC of the given byte array.
   * @param data the byte array to calculate the LRC for
   * @return the LRC byte
   */
  public static byte calculateLrc(byte[] data) {
    return calculateLrc(data, 0, data.length);
  }

  /**
   * Calculate the LRC of the given byte array.
   * @param data the byte array to calculate the LRC for
   * @return the LRC byte
   */
  public static byte calculateLrc(byte[] data, int offset, int length) {
    // The LRC is the XOR of all bytes, so an empty range gives 0.
    byte checksum = 0;
    for (int i = 0; i < length; i++) {
      checksum ^= data[i + offset];
    }
    return checksum;
  }

  /**
   * Checks if the LRC is correct for a given byte array. This method assumes that the first bytes
   * of the byte array are data bytes and the last byte is the LRC byte.
   * @param data the byte array to check
   * @return <code>true</code> if the LRC checks out, otherwise <code>false</code>
   */
  public static boolean checkLrc(byte[] data) {
    return checkLrc(data, 0, data.length);
  }

  /**
   * Checks if the LRC is correct for a given byte array. This method assumes that the first bytes
   * of the byte array are data bytes and the last byte is the LRC byte.
   * @param data the byte array to check
   * @param offset offset of the data bytes in the given byte array
   * @param length the total length of the data bytes + LRC byte
   * @return <code>true</code> if the LRC checks out, otherwise <code>false</code>
   */
  public static boolean checkLrc(byte[] data, int offset, int length) {
    // The trailing byte is left out of the XOR and compared against it. A length of 0 reads the
    // byte before offset.
    byte calculatedLrc = calculateLrc(data, offset, length - 1);
    byte checkLrc = data[offset + length - 1];
    // Equality here is equivalent to the XOR of all bytes including the LRC being 0.
    if (checkLrc != calculatedLrc) {
      return false;
    }
    return true;
  }

}
