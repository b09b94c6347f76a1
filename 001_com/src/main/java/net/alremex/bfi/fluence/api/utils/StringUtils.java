package net.alremex.bfi.fluence.api.utils;

/*************************************************************************
 * 	The StringUtil class offer utilities to manipulate Strings and adjacent classes
 *
 *
 *************************************************************************/
public class StringUtils 
{
	
	/*************************************************************************
	 * 	isEmpty tests if the given string is null or empty.
	 *	@param string the string to test
	 *	@return true if the string is null, empty or blank, false otherwise
	 *************************************************************************/
	public static boolean isEmpty (String string)
	{
		boolean 		response								= false;
		
		// Whitespace-only strings count as empty, so a blank MAC address or name is treated like a
		// missing one.
		if ( (string == null) || (string.trim().equals("")) )
		{
			response = true;
		}
		
		return response;
	}
	
	
	/*************************************************************************
	 * 	byteToString converts byte to String
	 *	@param values the array of byte to transform
	 *	@return string
	 *************************************************************************/
	public static String byteToString(byte[] values)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < values.length; i++) 
		{
			sb.append(byteToString(values[i]));
		}
		return sb.toString();
	}
	
	public static String byteToString(byte[] values, int index, int length){
		
		byte[] partialValue = new byte[length];
		
		// Throws if index plus length runs past the end of values, or if length is negative.
		System.arraycopy(values, index, partialValue, 0, length);
		
		return byteToString(partialValue);
	}


	public static String byteToString(byte val) 
	{
		String sb = "";
		// Unsigned shift plus the 0x0F mask keeps the high nibble in 0..15 even for negative
		// bytes, e.g. (byte)0xA5 gives 10, so "A".
		byte result = (byte) ((val >>> 4) & 0x0F);
		sb+=(Integer.toString(result,16).toUpperCase());
		
		result = (byte) (val & 0x0F);
		// Always two hex digits per byte, including a leading zero: 0x05 gives "05", never "5".
		sb+=(Integer.toString(result,16).toUpperCase());

		return sb;
	}

	public static byte[] stringtoBytes (String values){
		// An odd-length input drops its last character; a null input throws before any byte is
		// parsed.
		byte[] response = new byte[values.length()/2];
		
		for(int i=0; i<response.length; i++){
			String stringByte = values.substring(i*2, 2+i*2);
			response[i] = stringtoByte(stringByte);
		}
		
		return response;
	}
	
	public static byte stringtoByte(String val){
		// parseInt reads the pair as 0..255 and the cast wraps values above 127, so "FF" becomes
		// -1 and round-trips with byteToString.
		return (byte) Integer.parseInt(val, 16);
	}
}
