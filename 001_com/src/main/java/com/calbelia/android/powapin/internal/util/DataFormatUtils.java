/*
 * Converts between strings and the byte encodings used in protocol data: ASCII text for alphabetic
 * and alphanumeric fields, and two packed-digit forms with two decimal digits per byte. Encoders
 * check the string against an anchored pattern and then fill an array of the requested length.
 * Decoders read a start/length window and apply no pattern check. Compressed numeric data is
 * left-aligned and padded with 0xF nibbles, while plain numeric data is right-aligned and padded
 * with zero nibbles.
 */
package com.calbelia.android.powapin.internal.util;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public final class DataFormatUtils {

  /**
   * Charset name shared by the text encoders and decoders; each call wraps the checked
   * UnsupportedEncodingException in a RuntimeException.
   */
  private static final String ALPHANUMERIC_CHARACTER_SET = "ASCII";

  /**
   * Each pattern needs at least one character, so an empty string fails it and the encoder throws
   * IllegalArgumentException.
   */
  private static final Pattern ALPHABETIC_PATTERN = Pattern.compile("^[a-zA-Z]+$");

  private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");

  private static final Pattern NUMERIC_PATTERN = Pattern.compile("^[0-9]+$");

  private DataFormatUtils() {
    // empty
  }

  public static String decodeAlphabeticData(byte[] data) {
    return decodeAlphabeticData(data, 0, data.length);
  }

  /**
   * Any byte in the window becomes a character; the start and length go straight to the String
   * constructor, which throws if the window runs past the array.
   */
  public static String decodeAlphabeticData(byte[] data, int start, int length) {
    try {
      return new String(data, start, length, ALPHANUMERIC_CHARACTER_SET);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(ALPHANUMERIC_CHARACTER_SET + " not supported on current platform",
          e);
    }
  }

  public static String decodeAlphaNumericData(byte[] data) {
    return decodeAlphaNumericData(data, 0, data.length);
  }

  /**
   * Same decoding as decodeAlphabeticData.
   */
  public static String decodeAlphaNumericData(byte[] data, int start, int length) {
    try {
      return new String(data, start, length, ALPHANUMERIC_CHARACTER_SET);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(ALPHANUMERIC_CHARACTER_SET + " not supported on current platform",
          e);
    }
  }

  public static int decodeCompressedNumericDataAsInteger(byte[] data) {
    // Integer.parseInt throws NumberFormatException on values past int range.
    return Integer.parseInt(decodeCompressedNumericDataAsString(data, 0, data.length));
  }

  /**
   * An empty window or an all-0xF window decodes to an empty string, which parseInt rejects with
   * NumberFormatException.
   */
  public static int decodeCompressedNumericDataAsInteger(byte[] data, int start, int length) {
    return Integer.parseInt(decodeCompressedNumericDataAsString(data, start, length));
  }

  public static String decodeCompressedNumericDataAsString(byte[] data) {
    return decodeCompressedNumericDataAsString(data, 0, data.length);
  }

  /**
   * Every nibble becomes its decimal value, except a 0xF padding nibble, which is dropped;
   * 0x12 0x3F gives "123".
   */
  public static String decodeCompressedNumericDataAsString(byte[] data, int start, int length) {
    StringBuilder stringBuilder = new StringBuilder();

    for (int dataIndex = 0; dataIndex < length; dataIndex++) {
      // The mask is applied before the shift, so a negative byte such as 0xF2 gives 0x0F rather
      // than a sign-extended value.
      byte numberL = (byte) ((data[start + dataIndex] & 0b11110000) >> 4);
      byte numberR = (byte) (data[start + dataIndex] & 0b00001111);
      // A 0xF nibble is padding and is skipped on either side of the byte, so trailing fill bytes
      // 0xFF add nothing.
      if (numberL != 0b00001111) {
        stringBuilder.append(Integer.toString(ByteUtils.signedByteToUnsignedInt(numberL)));
      }
      if (numberR != 0b00001111) {
        stringBuilder.append(Integer.toString(ByteUtils.signedByteToUnsignedInt(numberR)));
      }
    }
    return stringBuilder.toString();
  }

  public static int decodeNumericDataAsInteger(byte[] data) {
    return Integer.parseInt(decodeNumericDataAsString(data, 0, data.length));
  }

  public static int decodeNumericDataAsInteger(byte[] data, int start, int length) {
    return Integer.parseInt(decodeNumericDataAsString(data, start, length));
  }

  public static String decodeNumericDataAsString(byte[] data) {
    return decodeNumericDataAsString(data, 0, data.length);
  }

  /**
   * Unlike the compressed form, every nibble is written, so zero padding stays: 0x00 0x01 0x23
   * gives "000123", which decodeNumericDataAsInteger then parses to 123.
   */
  public static String decodeNumericDataAsString(byte[] data, int start, int length) {
    StringBuilder stringBuilder = new StringBuilder();

    for (int dataIndex = 0; dataIndex < length; dataIndex++) {
      int numberL =
          ByteUtils.signedByteToUnsignedInt(
              (byte) ((data[start + dataIndex] & 0b11110000) >> 4));
      int numberR =
          ByteUtils.signedByteToUnsignedInt((byte) (data[start + dataIndex] & 0b00001111));

      stringBuilder.append(Integer.toString(numberL));
      stringBuilder.append(Integer.toString(numberR));
    }

    return stringBuilder.toString();
  }

  public static byte[] encodeAlphabeticData(String string) throws IllegalArgumentException {
    if (!isAlphabetic(string)) {
      throw new IllegalArgumentException("Argument " + string + " contains characters "
          + "other than [a-zA-Z]");
    }
    try {
      return string.getBytes(ALPHANUMERIC_CHARACTER_SET);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(ALPHANUMERIC_CHARACTER_SET + " not supported on current platform",
          e);
    }
  }

  public static byte[] encodeAlphaNumericData(String string) throws IllegalArgumentException {
    if (!isAlphaNumeric(string)) {
      throw new IllegalArgumentException("Argument " + string + " contains characters "
          + "other than [a-zA-Z0-9]");
    }
    try {
      return string.getBytes(ALPHANUMERIC_CHARACTER_SET);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(ALPHANUMERIC_CHARACTER_SET + " not supported on current platform",
          e);
    }
  }

  /**
   * Integer.toString gives a negative number a leading '-', which fails the numeric check, so
   * negative values throw IllegalArgumentException.
   */
  public static byte[] encodeCompressedNumericData(final int number, final int length)
      throws IllegalArgumentException {
    return encodeCompressedNumericData(Integer.toString(number), length);
  }

  public static byte[] encodeCompressedNumericData(final String number, final int length)
      throws IllegalArgumentException {
    if (!isNumeric(number)) {
      throw new IllegalArgumentException("Argument " + number + " is not a number");
    }
    // Two digits per byte, rounded up; "123" needs (3+1)/2 = 2 bytes.
    int lengthNeeded = (number.length() + 1) / 2;
    if (length < lengthNeeded) {
      throw new IllegalArgumentException("Length " + length + " is not sufficient to store "
          + "a number of dataLength " + lengthNeeded);
    }
    // initialize a default array with zeroes
    final byte[] data = new byte[length];
    int numberLength = number.length();

    // Digits fill the bytes from the left, and the positions past the string become 0xF; "123"
    // with length 3 gives 0x12 0x3F 0xFF.
    for (int dataIndex = 0; dataIndex < length; dataIndex++) {
      final int numberIdxL = 2 * dataIndex;
      final int numberIdxR = 2 * dataIndex + 1;
      final int ln;
      final int rn;
      if (numberIdxL < numberLength) {
        ln = Integer.parseInt(number.substring(numberIdxL, numberIdxL + 1));
      } else {
        ln = 0b00001111;
      }
      if (numberIdxR < numberLength) {
        rn = Integer.parseInt(number.substring(numberIdxR, numberIdxR + 1));
      } else {
        rn = 0b00001111;
      }
      data[dataIndex] = (byte) (((ln << 4) & 0b11110000) | (rn & 0b00001111));
    }

    return data;
  }

  public static byte[] encodeNumericData(final int number, final int length)
      throws IllegalArgumentException {
    return encodeNumericData(Integer.toString(number), length);
  }

  /**
   * Same checks as the compressed form, but the digits are aligned to the end of the array and the
   * unused leading nibbles stay zero.
   */
  public static byte[] encodeNumericData(final String number, final int length)
      throws IllegalArgumentException {
    if (!isNumeric(number)) {
      throw new IllegalArgumentException("Argument is not a number");
    }
    int lengthNeeded = (number.length() + 1) / 2;
    if (length < lengthNeeded) {
      throw new IllegalArgumentException("Length " + length + " is not sufficient to store "
          + "a number of dataLength " + lengthNeeded);
    }
    // initialize a default array with zeroes
    final byte[] data = new byte[length];

    int numberLength = number.length();

    // Walks the digits from the right in pairs, writing from the last byte backwards; "123" with
    // length 3 gives data[2]=0x23, then data[1]=0x01, leaving data[0]=0x00.
    for (int numberIndex = 0; numberIndex < numberLength; numberIndex += 2) {
      final int numberIdx = numberLength - 1 - numberIndex;
      final int dataIdx = length - 1 - numberIndex / 2;
      final int ln;
      // With an odd digit count, the last pair holds only the first digit, so its high nibble is
      // zero.
      if (numberIdx > 0) {
        ln = Integer.parseInt(number.substring(numberIdx - 1, numberIdx));
      } else {
        ln = 0;
      }
      final int rn = Integer.parseInt(number.substring(numberIdx, numberIdx + 1));
      data[dataIdx] = (byte) (((ln << 4) & 0b11110000) | (rn & 0b00001111));
    }

    return data;
  }

  private static boolean isAlphabetic(String string) {
    return ALPHABETIC_PATTERN.matcher(string).matches();
  }

  private static boolean isAlphaNumeric(final String string) {
    return ALPHANUMERIC_PATTERN.matcher(string).matches();
  }

  /**
   * Shared by both numeric encoders; digits only, so signs, spaces and decimal points are
   * rejected.
   */
  private static boolean isNumeric(final String number) {
    return NUMERIC_PATTERN.matcher(number).matches();
  }

}
