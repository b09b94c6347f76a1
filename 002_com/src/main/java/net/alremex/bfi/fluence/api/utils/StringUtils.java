/*
 * Converts between byte arrays and uppercase hex text, two digits per byte. The array overloads
 * build on the single-byte formatter, and parsing reverses it one character pair at a time.
 */
package net.alremex.bfi.fluence.api.utils;

public class StringUtils {

	public static boolean isEmpty(String string) {
		// Whitespace-only text also counts as empty.
		if (string == null || string.trim().equals("")) {
			return true;
		}
		return false;
	}

	public static String byteToString(byte[] values) {
		StringBuffer sb = new StringBuffer();
		// Stops at the first zero byte, so {0x1A, 0x00, 0x2B} yields "1A".
		for (int i = 0; i < values.length && values[i] != 0x00; i++) {
			sb.append(byteToString(values[i]));
		}
		return sb.toString();
	}
	
	public static String byteToString(byte[] values, int index, int length) {
		byte[] partialValue = new byte[length];
		int targetIndex = 0;
		for (int i = index; i < index + length; i++) {
			partialValue[targetIndex] = values[i];
			targetIndex++;
		}
		return byteToString(partialValue);
	}

	public static String byteToString(byte val) {
		// Masking after the unsigned shift keeps each nibble in 0-F even for negative bytes, so
		// 0xAB always gives "AB".
		byte highNibble = (byte) (val >>> 4 & 0xf);
		byte lowNibble = (byte) (val & 0xf);
		String highDigit = Integer.toString(highNibble, 16).toUpperCase();
		String lowDigit = Integer.toString(lowNibble, 16).toUpperCase();
		return new StringBuilder(highDigit).append(lowDigit).toString();
	}

	public static byte[] stringtoBytes(String values) {
		// An odd-length input drops its last character; "1AFF" gives {0x1A, (byte) 0xFF}.
		byte[] response = new byte[values.length() / 2];
		for (int i = 0; i < response.length; i++) {
			String stringByte = values.substring(i * 2, 2 + (i * 2));
			response[i] = stringtoByte(stringByte);
		}
		return response;
	}

	public static byte stringtoByte(String val) {
		return (byte) Integer.parseInt(val, 16);
	}
}
