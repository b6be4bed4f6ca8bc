package otputils.sdk.cr.token;

import java.util.Random;

public class UTF8Utilities 
{
	/**
	 * Defines the number of bits in an integer.
	 */
	private final static int INTEGER_SIZE = 32;

	/**
	 * Defines the number of bits in a byte.
	 */
	private final static int BYTE_SIZE = 8;

	/**
	 * Values used for converting utf8 byte to its numeric representation
	 */
	// Not using Unicode as integer values are less than 128
	private final static byte[] VALUES = {
		(byte)'0',
		(byte)'1',
		(byte)'2',
		(byte)'3',
		(byte)'4',
		(byte)'5',
		(byte)'6',
		(byte)'7',
		(byte)'8',
		(byte)'9',
		(byte)'a',
		(byte)'b',
		(byte)'c',
		(byte)'d',
		(byte)'e',
		(byte)'f',
		(byte)'g',
		(byte)'h',
		(byte)'i',
		(byte)'j',
		(byte)'k',
		(byte)'l',
		(byte)'m',
		(byte)'n',
		(byte)'o',
		(byte)'p',
		(byte)'q',
		(byte)'r',
		(byte)'s',
		(byte)'t',
		(byte)'u',
		(byte)'v',
		(byte)'w',
		(byte)'x',
		(byte)'y',
		(byte)'z'
	};

	private final static byte[] EMPTY_BYTE_ARRAY = new byte[0];
	
	private final static Random RANDOM=new Random();

	/**
	 * Converts a single byte representing a digit (0-9, a-z, case insensitive) to its numeric value.
	 * Example: 'f' to 15. 
	 * @param b - byte containing the digit.
	 * @return digit value as a decimal long.
	 */
	public static long toDecimal(byte b)
	{
		// Lowercasing first makes 'F' and 'f' both give 15, because a digit's index in VALUES is
		// its value. Any byte outside 0-9 and a-z throws NumberFormatException.
		byte up = toLowercase(b);
		int value = search(VALUES,up);

		// Checking if byte is one which cannot be found in decoded table
		if (value < 0)
			throw new NumberFormatException();

		// Returning parsed result	
		return value;
	}

	/**
	 * Converts utf8 byte array representing number in a given base to a decimal long.
	 * Example: {'2','5','5'} in base 10 to 255. 
	 * @param number - utf8 bytes containing the number.
	 * @param from - index of the first digit to convert.
	 * @param length - number of digits to convert.
	 * @param base - base of the given digits.
	 * @return number as a decimal long.
	 */
	public static long toDecimal(byte[] number, int from, int length, int base)
	{
		long result = 0;
		// Making a local copy and convert it to lowercase, in order to support
		// character uppercase along with lowercase
		byte[] auxNumber = new byte[number.length];
		System.arraycopy(number, 0, auxNumber, 0, number.length);
		toLowercase(auxNumber);

		// Creating ouput value
		for (int i=from+length-1; i>=from; i--)
			result += toDecimal(auxNumber[i]) * cwPower(base,(from-i-1+length));		
		// Returning parsed result

		UTF8Utilities.sanitize(auxNumber);

		return result;
	}


	/**
	 * Converts decimal long number into byte array representing number in a given base, example:
	 * 255 would be {'f', 'f'}
	 * @param number - decimal input, that should be converted to utf8.
	 * @param base  - Numeric base base desirable for output
	 * @return byte array returned from conversion
	 */
	public static byte[] toBase(long number, int base)
	{
		// The sign is dropped, so -255 in base 16 gives "ff". Long.MIN_VALUE stays negative under
		// Math.abs and yields an empty array.
		long auxnumber = Math.abs(number);
		return toBase_(auxnumber,base);
	}

	/**
	 * Converts decimal long number into byte array representing number in a given base and pads the value 
	 * with '0' in order to fill the given padding size
	 * @param number - decimal input, that should be converted to utf8.
	 * @param base  - Numeric base base desirable for output
	 * @param padding - minimal size of output
	 * @return byte array returned from conversion
	 */
	public static byte[] toBase(long number, int base,int padding)
	{
		// Converting into a string with given base

		byte[] aux = toBase(number,base);

		// Digits go first and zero bytes after them; zeroPadding then right-aligns the digits, so
		// 26 in base 16 with padding 8 gives "0000001a". A value longer than padding is returned
		// unpadded.
		byte[] result = new byte[(aux.length<padding) ? padding : aux.length];

		System.arraycopy(aux, 0, result, 0, aux.length);
		UTF8Utilities.zeroPadding(result,padding);
		UTF8Utilities.sanitize(aux);

		// Returning parsed result
		return result;
	}

	public static byte[] decToHex(long number,int padding)
	{
		return toBase(number, 16,padding);
	}

	public static byte[] decToHex(long number)
	{
		return decToHex(number,0);
	}

	public static long hexToDec(byte[] number, int from, int length)
	{
		return toDecimal(number, from, length, 16);
	}

	public static long hexToDec(byte[] number)
	{
		return hexToDec(number, 0, number.length);
	}

	public static long hexToDec(byte b)
	{
		return toDecimal(b);
	}

	public static byte[] decToBin(long number)
	{
		return toBase(number, 2);
	}

	public static byte[] toDec(long number)
	{
		return toDec(number, 0);
	}

	public static byte[] toDec(long number, int padding)
	{
		return toBase(number, 10, padding);
	}

	public static void toUppercase(byte[] data)
	{
		for(int i = 0 ; i < data.length; i++)
			data[i] = (byte) ((data[i] >= 97 && data[i] <= 122) ? (data[i] - 32) :  data[i]);
	}

	public static byte toLowercase(byte b)
	{
		return (byte) ((b >= 65 && b <= 90) ? (b + 32) : b);
	}

	public static void toLowercase(byte[] data)
	{
		for(int i = 0 ; i < data.length; i++)
			data[i] = toLowercase(data[i]);
	}

	/**
	 * Right-aligns the bytes before the first 0 byte within the first len positions and fills the
	 * front with '0', so {'4','2',0,0} with len 4 becomes "0042". Bytes after that zero are lost
	 * and bytes past len are untouched. An array with no 0 byte is unchanged, and a negative len
	 * throws NegativeArraySizeException.
	 */
	public static void zeroPadding(byte[] data,int len)
	{
		int i = 0;
		int auxLen = (data.length < len) ? data.length : len;
		byte aux[] = new byte[auxLen];
		while(i < auxLen)
		{
			if(data[i] == 0)
				break;
			i++;
		}

		System.arraycopy(data, 0, aux, auxLen-i, i);
		for(int j = 0; j< (auxLen - i); j++)
			aux[j] = (byte) '0';
		System.arraycopy(aux, 0, data, 0, aux.length);

		//////////////////
		//Security
		//////////////////
		sanitize(aux);
	}

	public static byte[] concat(byte[] a1, byte[] a2)
	{
		return concat(a1, a2, EMPTY_BYTE_ARRAY);
	}

	public static byte[] concat(byte[] a1, byte[] a2, byte[] a3)
	{
		return concat(a1, a2, a3, EMPTY_BYTE_ARRAY);
	}

	public static byte[] concat(byte[] a1, byte[] a2, byte[] a3, byte[] a4)
	{
		return concat(a1, a2, a3, a4, EMPTY_BYTE_ARRAY);
	}

	public static byte[] concat(byte[] a1, byte[] a2, byte[] a3, byte[] a4, byte[] a5)
	{
		return concat(a1, a2, a3, a4, a5, EMPTY_BYTE_ARRAY);

	}

	public static byte[] concat(byte[] a1, byte[] a2, byte[] a3, byte[] a4, byte[] a5, byte[] a6)
	{
		// A null argument throws NullPointerException here. The shorter overloads pass empty
		// arrays for the unused slots.
		byte[] result = new byte[a1.length + a2.length + a3.length + a4.length + a5.length + a6.length];
		//  a1
		int index = 0;
		UTF8Utilities.append(a1, result, index);
		index += a1.length;
		//  a2 
		UTF8Utilities.append(a2, result, index);
		index += a2.length;
		//  a3
		UTF8Utilities.append(a3, result, index);
		index += a3.length;
		//  a4
		UTF8Utilities.append(a4, result, index);
		index += a4.length;
		//  a5
		UTF8Utilities.append(a5, result, index);
		index += a5.length;
		//  a6
		UTF8Utilities.append(a6, result, index);
		index += a6.length;

		return result;
	}

	public static void append(byte[] src, byte[] dest, int destPos)
	{
		System.arraycopy(src, 0, dest, destPos, src.length);
	}

	/**
	 * Reverses the content of a byte array
	 * @param arr - original array
	 * @return array with the same size with chars in inverted position
	 */
	public static byte[] reverse(byte[] arr)
	{
		// Returns a reversed copy and leaves the input unchanged.
		byte[] result = new byte[arr.length];
		System.arraycopy(arr, 0, result, 0, arr.length);
		for(int i = 0 ; i < (result.length / 2); i++)
		{		
			byte aux = result[i];
			result[i] = result[result.length - 1 - i];
			result[result.length - 1 - i] = aux;
		}
		return result;
	}

	public static void sanitize(byte[] first,byte[] second,byte[] third,byte[] fourth,byte[] fifth)
	{
		sanitize(first);
		sanitize(second);
		sanitize(third);
		sanitize(fourth);
		sanitize(fifth);
	}

	public static void sanitize(byte[] first,byte[] second,byte[] third,byte[] fourth)
	{
		sanitize(first);
		sanitize(second);
		sanitize(third);
		sanitize(fourth);
	}

	public static void sanitize(byte[] first,byte[] second,byte[] third)
	{
		sanitize(first);
		sanitize(second);
		sanitize(third);
	}

	public static void sanitize(byte[] first,byte[] second)
	{
		sanitize(first);
		sanitize(second);
	}

	/**
	 * This method is used to sanitize the memory after accessing it.
	 * Instead of clearing the information, it will change the bytes of the array to random ones.
	 * @param bytes - The bytes to sanitize.
	 */
	public static void sanitize(byte[] bytes)
	{
		// Each nextInt supplies four bytes, lowest first. The array keeps its length but loses its
		// contents, so it must not be read afterwards; an empty array is left as it is.
		int i = 0;
		int len = bytes.length;

		while (i < len)
		{
			int rnd = RANDOM.nextInt();
			for (int n = Math.min(len - i, 4); n-- > 0; i++, rnd >>= 8)
				bytes[i] = (byte) rnd;
		}
	}

	public static void sanitize(int[] data)
	{
		// Fills with values from 0 to 8.
		for(int i = 0; i < data.length; i++)
			data[i] = RANDOM.nextInt(9);
	}

	/**
	 * Searches a byte array for a specific byte and returns its index,
	 * or -1 if it cannot be found.
	 * @param bytes - the array to search.
	 * @param b - the byte to be found.
	 * @return index of the byte in the array, or -1. 
	 */
	private final static int search(byte[] bytes, byte b)
	{

		for (int i=0; i<bytes.length; i++)
			if (bytes[i] == b)
				return i;
		// Byte cannot be found
		return -1;
	}

	/* return a power number which needed for the timeresolution
	 */
	private static long cwPower(long a, long power)
	{
		long aux;
		if(power == 0)
			aux = 1;
		else
		{
			long base = a;
			aux = a;
			for(long i = 1; i < power; i++)
				aux = aux * base;
		}
		return aux;
	}

	/**
	 * Converts decimal long number into byte array representing number in a given base, example:
	 * 255 would be {'f', 'f'}
	 * @param number - decimal input, that should be converted to utf8.
	 * @param base base  - Numeric base base desirable for output
	 * @return byte array returned from conversion
	 */
	private static byte[] toBase_(long number, int base)
	{
		// Unsupported base falls back to decimal
		if(base>36||base<2)
			return toBase_(number,10);

		// Assigning output array for a zero value
		if(number == 0)
		{
			byte[] zero = {(byte)'0'};
			return zero;
		}

		// Creating local buffer/auxiliary variable
		byte[] aux = new byte[1024];

		// Converting number into character bytes in inverted form e.g. 255 would be converted to {'f','f'}
		int index = 0;

		// Digits are collected least significant first and then reversed. They are lowercase, and
		// 1024 bytes is far more than the 64 digits a long needs in base 2.
		while (number > 0)
		{
			// Setting current character
			aux[index] = VALUES[(int)(number % base)];
			// Defining next number
			number /= base;
			// Increasing counter
			index++;			
		}

		byte[] result = new byte[index];
		int resultIndex = 0;
		// Reassigning values to return array into correct sequence
		for (int i=index-1; i>=0; i--)
		{
			result[resultIndex] = aux[i];
			resultIndex++;
		}

		///////////////////
		//Security
		////////////////////
		sanitize(aux);

		// Return local result
		return  result;
	}
}
