package otputils.sdk.cr.token;

import java.io.UnsupportedEncodingException;

/**
 * Common used mathematical routines.
 */
public final class MathLIB {

	/** String identifying the hexadecimal values. */
	private static final String HEXADECIMAL_VALUES = "0123456789abcdef";

	/** The constant of 2 to the 32. */
	public static final long POWER_2_32 = 4294967296L;

	/** Default constructor. */
	private MathLIB() {
		// Empty.
	}

	/**
	 * Truncates the parameter value to its lower 4 bytes.
	 * 
	 * @param number the number to be converted.
	 * @return the number reduced to its lower 32 bits.
	 */
	public static long toFourBytes(final long number) {
		return 0x00000000ffffffffL & number;
	}

	/**
	 * Sha-1 algorithm with the specific processing necessary for authenticating user identities.
	 * 
	 * @param number the first number.
	 * @param pin the pin.
	 * @param sysKey the system key.
	 * @return the number a new buffer with the digest.
	 */
	public static StringBuffer sha1Pin(final StringBuffer number, final StringBuffer pin,
			final String sysKey) {
		try {
			return new StringBuffer(new String(sha1Pin(number.toString().getBytes("UTF-8"), pin
					.toString().getBytes("UTF-8"), sysKey.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee.getMessage());
		}
	}

	/**
	 * Sha-1 algorithm with the specific processing necessary for authenticating user identities.
	 * 
	 * @param number the first number.
	 * @param pin the pin.
	 * @param sysKey the system key.
	 * @return the number a new buffer with the digest.
	 */
	public static byte[] sha1Pin(final byte[] number, final byte[] pin, final byte[] sysKey) {
		// Concatenates PIN (4 bytes) || system key || number in reverse order.
		final byte[] auxInv = new byte[1024];
		System.arraycopy(pin, 0, auxInv, 0, 4);
		int auxInvIndex = 4;
		System.arraycopy(sysKey, 0, auxInv, 4, sysKey.length);
		auxInvIndex += sysKey.length;

		for (int i = number.length - 1; i >= 0; i--) {
			auxInv[auxInvIndex] = number[i];
			auxInvIndex++;
		}

		byte[] inv = new byte[auxInvIndex];

		System.arraycopy(auxInv, 0, inv, 0, auxInvIndex);
		// Sanitize the auxInv.
		UTF8Utilities.sanitize(auxInv);

		final byte[] auxNumber = sha1(padding(inv));
		// The reversed digest gets an array of its own, as the input may be shorter.
		UTF8Utilities.sanitize(inv);
		inv = new byte[auxNumber.length];

		auxInvIndex = 0;
		for (int i = auxNumber.length - 1; i >= 0; i--) {
			inv[auxInvIndex] = auxNumber[i];
			auxInvIndex++;
		}

		// Sanitize the auxNumber.
		UTF8Utilities.sanitize(auxNumber);

		// The offset is the value of the last two hex digits, mod 32.
		final long start = UTF8Utilities.hexToDec(inv, (auxInvIndex - 2), 2) % 32;

		final byte[] result = new byte[6];
		System.arraycopy(inv, (int) start + 1, result, 0, 6);

		// Sanitize the inv.
		UTF8Utilities.sanitize(inv);

		UTF8Utilities.toUppercase(result);
		return result;
	}

	/**
	 * Calculates the Sha1 algorithm after filling the value.
	 * 
	 * @param number The first number.
	 * @return the Sha1 algorithm.
	 */
	public static StringBuffer sha1Padding(StringBuffer number) {
		return sha1(padding(number));
	}

	/**
	 * Calculates the Sha1 algorithm after filling the value.
	 * 
	 * @param number The first number.
	 * @return the Sha1 algorithm.
	 */
	public static byte[] sha1Padding(byte[] number) {
		return sha1(padding(number));
	}

	/**
	 * Calculates the Sha1 algorithm necessary for authentication of user.
	 * 
	 * @param number
	 *            the padded binary digits to process.
	 * @return The SHA1 method digest of the number previously.
	 */
	public static StringBuffer sha1(StringBuffer number) {
		try {
			return new StringBuffer(new String(sha1(number.toString().getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee.getMessage());
		}
	}

	/**
	 * Calculates the Sha1 algorithm necessary for authentication of user.
	 * 
	 * @param number
	 *            the padded binary digits to process.
	 * @return The SHA1 method digest of the number previously.
	 */
	public static byte[] sha1(final byte[] number) {
		final long[] H = new long[5];
		final long[] W = new long[80];
		final long[] K = { 0x5A827999L, 0x6ed9eba1L, 0x8f1bbcdcL, 0xca62c1d6L };
		H[0] = 0x67452301L;
		H[1] = 0xefcdab89L;
		H[2] = 0x98badcfeL;
		H[3] = 0x10325476L;
		H[4] = 0xc3d2e1f0L;

		final int loops = number.length / 512;
		byte[] sNumber;
		for (int h = 0; h < loops; h++) {
			sNumber = new byte[512];
			System.arraycopy(number, (h * 512), sNumber, 0, 512);

			for (int i = 0; i < 16; i++) {
				W[i] = UTF8Utilities.toDecimal(sNumber, (i * 32), 32, 2);
				W[i] = toFourBytes(W[i]);
			}

			// Sanitize the sNumber.
			UTF8Utilities.sanitize(sNumber);

			for (int i = 16; i < 80; i++) {
				W[i] = W[i - 3] ^ W[i - 8] ^ W[i - 14] ^ W[i - 16];
				W[i] = ((W[i] << 1) | (W[i] >> 31));
				W[i] = toFourBytes(W[i]);
			}

			long a = H[0];
			long b = H[1];
			long c = H[2];
			long d = H[3];
			long e = H[4];
			long temp;

			for (int i = 0; i < 20; i++) {
				temp = (((a << 5) | (a >> 27))) + ((b & c) | ((~b) & d)) + e + W[i] + K[0];
				e = d;
				e = toFourBytes(e);
				d = c;
				d = toFourBytes(d);
				c = ((b << 30) | (b >> 2));
				c = toFourBytes(c);
				b = a;
				b = toFourBytes(b);
				a = temp;
				a = toFourBytes(a);
			}

			for (int i = 20; i < 40; i++) {
				temp = (((a << 5) | (a >> 27))) + (b ^ c ^ d) + e + W[i] + K[1];
				e = d;
				e = toFourBytes(e);
				d = c;
				d = toFourBytes(d);
				c = ((b << 30) | (b >> 2));
				c = toFourBytes(c);
				b = a;
				b = toFourBytes(b);
				a = temp;
				a = toFourBytes(a);
			}

			for (int i = 40; i < 60; i++) {
				temp = (((a << 5) | (a >> 27))) + ((b & c) | (b & d) | (c & d)) + e + W[i] + K[2];
				e = d;
				e = toFourBytes(e);
				d = c;
				d = toFourBytes(d);
				c = ((b << 30) | (b >> 2));
				c = toFourBytes(c);
				b = a;
				b = toFourBytes(b);
				a = temp;
				a = toFourBytes(a);
			}

			for (int i = 60; i < 80; i++) {
				temp = (((a << 5) | (a >> 27))) + (b ^ c ^ d) + e + W[i] + K[3];
				e = d;
				e = toFourBytes(e);
				d = c;
				d = toFourBytes(d);
				c = ((b << 30) | (b >> 2));
				c = toFourBytes(c);
				b = a;
				b = toFourBytes(b);
				a = temp;
				a = toFourBytes(a);
			}

			H[0] += a;
			H[1] += b;
			H[2] += c;
			H[3] += d;
			H[4] += e;

			for (int i = 0; i < 5; i++)
				if (H[i] >= POWER_2_32)
					H[i] -= POWER_2_32;
		}

		final byte[] auxNumber = new byte[40];
		int auxNumberIndex = 0;
		byte[] hex;
		final byte[] hex2 = new byte[8];
		for (int i = 0; i < 5; i++) {
			hex = UTF8Utilities.decToHex(H[i]);
			for (int j = 0; j < hex2.length - hex.length; j++) {
				hex2[j] = 0x30;
			}
			System.arraycopy(hex, 0, hex2, hex2.length - hex.length, hex.length);

			UTF8Utilities.sanitize(hex);

			System.arraycopy(hex2, 0, auxNumber, auxNumberIndex, hex2.length);
			auxNumberIndex += hex2.length;
		}

		// Sanitize the data.
		UTF8Utilities.sanitize(hex2);
		return auxNumber;
	}

	/**
	 * Completes the data with 1 and 0, until the size that must be. It is executed before applying
	 * sha1.
	 * 
	 * @param number original number.
	 * @return the new number, which is padded.
	 */
	public static StringBuffer padding(StringBuffer number) {
		try {
			return new StringBuffer(new String(padding(number.toString().getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee.getMessage());
		}
	}

	/**
	 * Completes the data with 1 and 0, until the size that must be. It is executed before applying
	 * sha1.
	 * 
	 * @param number original number.
	 * @return the new number, which is padded.
	 */
	public static byte[] padding(final byte[] number) {
		final byte[] bin = new byte[2048];
		final byte[] hexNumber = hexToBin(number);
		int binLength = hexNumber.length;
		System.arraycopy(hexNumber, 0, bin, 0, binLength);
		// Sanitize the data.
		UTF8Utilities.sanitize(hexNumber);

		final byte[] auxTam = UTF8Utilities.decToBin(binLength);

		// add a 1
		bin[binLength] = 0x31;
		binLength++;

		int c;
		int len = binLength % 512;

		if (len > 448) {
			c = 512 - len + 448;
		} else {
			c = 448 - len;
		}
		// completing the data

		for (int i = 0; i < c; i++) {
			bin[binLength] = 0x30;
			binLength++;
		}
		final byte[] tam = new byte[64];
		// add the bit length of the data in the last 64 bits.
		for (int i = 0; i < tam.length - auxTam.length; i++) {
			tam[i] = 0x30;
		}
		System.arraycopy(auxTam, 0, tam, tam.length - auxTam.length, auxTam.length);
		// Sanitize the data.
		UTF8Utilities.sanitize(auxTam);
		System.arraycopy(tam, 0, bin, binLength, tam.length);
		binLength += tam.length;
		// Sanitize the data.
		UTF8Utilities.sanitize(tam);
		final byte[] result = new byte[binLength];
		System.arraycopy(bin, 0, result, 0, binLength);
		// Sanitize the data.
		UTF8Utilities.sanitize(bin);
		return result;
	}

	/**
	 * Converts HEX format to binary format.
	 * 
	 * @param hex String in format HEX.
	 * @return String binary format.
	 */
	public static StringBuffer hexToBin(final StringBuffer hex) {
		try {
			return new StringBuffer(new String(hexToBin(hex.toString().trim().getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee.getMessage());
		}
	}

	/**
	 * Converts HEX format to binary format.
	 * 
	 * @param hex String in format HEX.
	 * @return String binary format.
	 */
	public static byte[] hexToBin(final byte[] hex) {
		final byte[] bin = new byte[hex.length * 4];
		int index = 0;
		for (int i = 0; i < hex.length; i++) {
			final int value = HEXADECIMAL_VALUES.indexOf(UTF8Utilities.toLowercase(hex[i]));
			if (value >= 0) {
				final byte[] b = UTF8Utilities.decToBin(value);
				for (int j = 0; j < 4 - b.length; j++) {
					bin[index + j] = 0x30;
				}
				index += 4 - b.length;
				System.arraycopy(b, 0, bin, index, b.length);
				index += b.length;
				// Sanitize the data.
				UTF8Utilities.sanitize(b);
			}
		}
		final byte[] result = new byte[index];
		System.arraycopy(bin, 0, result, 0, index);
		// Sanitize the data.
		UTF8Utilities.sanitize(bin);
		return result;
	}
}
