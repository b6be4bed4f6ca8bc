package otputils.sdk.cr.token;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/*****************************************************
 * CWTOTPRL is the library that implements the
 * One Time Password Registration and Advanced OTP
 * functions in Java.
 *****************************************************/
public class CWTOTPRL {

	/**
	 * First part of the default sys key
	 */
	private final static byte[] SYS_KEY_1 = new byte[] { 0x30, 0x30, 0x30,
			0x30, 0x30 };

	/**
	 * Second part of the default sys key
	 */
	private final static byte[] SYS_KEY_2 = new byte[] { 0x30, 0x30, 0x30,
			0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };

	/**
	 * Third part of the default sys key
	 */
	private final static byte[] SYS_KEY_3 = new byte[] { 0x30, 0x30 };

	/**
	 * Fourth part of the default sys key
	 */
	private final static byte[] SYS_KEY_4 = new byte[] { 0x30, 0x30, 0x30,
			0x30, 0x30, 0x30 };

	/**
	 * Fifth part of the default sys key
	 */
	private final static byte[] SYS_KEY_5 = new byte[] { 0x30, 0x30, 0x30,
			0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };

	/**
	 * Default sys key, mixed into the hashes of all the functions
	 */
	private final static byte[] SYS_KEY = UTF8Utilities.concat(SYS_KEY_1,
			SYS_KEY_2, SYS_KEY_3, SYS_KEY_4, SYS_KEY_5);

	private final byte[] syskey;

	private final static int DECIMAL = 10;
	private final static int HEXADECIMAL = 0x10;
	private final static int RANDSTEPS = 3;
	private final static int EAN_BARCODE_LENGTH = 12;
	private final static int EAN_BARCODE_CHECK_LENGTH = 1;

	/**
	 * Constructor
	 * @param sysKey String where the Sys Key has been entered
	 */
	public CWTOTPRL(String sysKey) {
		try {
			this.syskey = sysKey.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Constructor
	 * @param sysKey byte[] where the Sys Key has been entered
	 */
	public CWTOTPRL(byte[] sysKey) {
		this.syskey = sysKey;
	}

	/**
	 * Constructor using default sys key
	 */
	public CWTOTPRL() {
		this.syskey = SYS_KEY;
	}

	/**
	 * Encrypts a string secret and returns it encrypted
	 * @param secret  String containing the secret to encrypt
	 * @param pin     String containing the user PIN 
	 * @return String that contains the encrypted secret 
	 */
	public String encryptSecret(String secret, String pin) {
		try {
			return new String(encryptSecret(secret.getBytes("UTF-8"), pin
					.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Encrypts a string secret and returns it encrypted
	 * @param secret byte[] containing the secret to encrypt
	 * @param pin    byte[] containing the user PIN 
	 * @return byte[] array  containing the encrypted secret as a byte array
	 */
	public byte[] encryptSecret(byte[] secret, byte[] pin) {
		return xor(secret, pin, true);
	}

	/**
	 * Decrypts a string secret 
	 * @param encSecret String containing the encrypted secret to decrypt
	 * @param pin       String containing the user PIN 
	 * @return String   that contains the decrypted secret 
	 */
	public String decryptSecret(String encSecret, String pin) {
		try {
			return new String(decryptSecret(encSecret.getBytes("UTF-8"), pin
					.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Decrypts a string secret 
	 * @param encSecret byte[] containing the encrypted secret to decrypt
	 * @param pin       byte[] containing the user PIN 
	 * @return byte[]   decrypted secret as a byte array
	 */
	public byte[] decryptSecret(byte[] encSecret, byte[] pin) {
		return xor(encSecret, pin, true);
	}

	/**
	 * Verifies the EAN barcode number read by the bar code reader
	 * @param initCode1  String containing the first digits of the EAN barcode
	 * @param initCode2  String containing the last digits of the EAN barcode
	 * @param initCode3  String containing the initial PIN number
	 * @return boolean  indicating if the EAN code is correct or not
	 */
	public boolean verifyInitCode(String initCode1, String initCode2,
			String initCode3) {
		try {
			return verifyInitCode(initCode1.getBytes("UTF-8"), initCode2
					.getBytes("UTF-8"), initCode3.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Verifies the EAN barcode number read by the bar code reader
	 * @param initCode1  byte[] containing the first digits of the EAN barcode
	 * @param initCode2  byte[] containing the last digits of the EAN barcode
	 * @param initCode3  byte[] containing the initial PIN number
	 * @return boolean  indicating if the EAN code is correct or not
	 */
	public boolean verifyInitCode(byte[] initCode1, byte[] initCode2,
			byte[] initCode3) {
		boolean result;

		/* Concatenate init codes 1 and 2 */
		byte[] enteredSN = UTF8Utilities.concat(initCode1, initCode2);

		/* Ean Code Check */
		final long[] sn = new long[EAN_BARCODE_LENGTH + EAN_BARCODE_CHECK_LENGTH];

		for (int i = 0; i < EAN_BARCODE_LENGTH; i++) {
			sn[i] = UTF8Utilities.toDecimal(enteredSN[i]);
		}

		long even = sn[11] + sn[9] + sn[7] + sn[5] + sn[3] + sn[1];
		long odd = sn[10] + sn[8] + sn[6] + sn[4] + sn[2] + sn[0];

		if ((3 * odd + even) % 10 != 0) {
			result = false;
		} else {
			/* Save the hashed pin */
			byte[] serverPin = MathLIB.sha1Pin(enteredSN, initCode3, syskey);

			long serverPinNb = UTF8Utilities.hexToDec(serverPin) % 100;
			long userPinNb = UTF8Utilities.toDecimal(initCode3, 4, 2, DECIMAL) % 100;

			UTF8Utilities.sanitize(serverPin, enteredSN);

			/* Check is the PIN Code matches with the Serial Number Code */
			result = (serverPinNb == userPinNb);
		}

		return result;
	}

	/**
	 * Creation of the encrypted secret seed
	 * @param timeNow    Current system time in milliseconds
	 * @param timeStartApp   System time when the app was initialized in milliseconds
	 * @param bioPin     String user biometric Information
	 * @param pin        String user PIN
	 * @param sn         String user EAN bar code
	 * @return String containing the encrypted secret
	 */
	public String createSecret(long timeNow, long timeStartApp, String bioPin, String pin,
			String sn) {
		try {
			return new String(createSecret(timeNow, timeStartApp,
					bioPin.getBytes("UTF-8"), pin.getBytes("UTF-8"), sn
							.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Creation of the encrypted secret seed
	 * @param timeNow    Current system time in milliseconds
	 * @param timeStartApp   System time when the app was initialized in milliseconds
	 * @param bioPin     byte[] user biometric Information
	 * @param pin        byte[] user PIN
	 * @param sn         byte[] user EAN bar code
	 * @return byte[] array  containing the encrypted secret
	 */
	public byte[] createSecret(long timeNow, long timeStartApp, byte[] bioPin, byte[] pin,
			byte[] sn) {
		byte[] auxTimeNow, excecutionTime, arg, hash;

		/* Generate the system time as a parameter to hash in decimal */
		auxTimeNow = UTF8Utilities.toDec(timeNow);

		/* Generate the execution time */
		excecutionTime = UTF8Utilities.toDec(timeNow - timeStartApp);

		arg = UTF8Utilities.concat(auxTimeNow, syskey, excecutionTime, bioPin,
				pin, sn);

		hash = MathLIB.sha1Padding(arg);

		/* Generate a random value, mixing the hash into the generator */
		SecureRandom rand = new SecureRandom();

		long seed = UTF8Utilities.hexToDec(hash, 4, 8);

		for (int i = 0; i < RANDSTEPS - 1; ++i) {
			rand.nextLong();
		}

		rand.setSeed(seed);

		long random = rand.nextLong();

		UTF8Utilities.sanitize(arg);

		arg = UTF8Utilities.decToHex(random);

		UTF8Utilities.sanitize(hash);
		hash = MathLIB.sha1Padding(arg);
		UTF8Utilities.sanitize(arg);

		int instOffset = 4;
		int dTimeOffset = 19;
		byte[] instId = new byte[8];
		byte[] dTime = new byte[8];
		byte[] invCid, hashKey;

		System.arraycopy(hash, instOffset, instId, 0, instId.length);
		dTime[0] = 0x38;
		dTime[1] = 0x30;
		System.arraycopy(hash, dTimeOffset, dTime, 2, 6);
		UTF8Utilities.sanitize(hash);

		invCid = UTF8Utilities.reverse(instId);
		hashKey = UTF8Utilities.concat(instId, invCid);
		UTF8Utilities.sanitize(invCid);

		byte[] secret = UTF8Utilities.concat(instId, dTime, hashKey);
		UTF8Utilities.sanitize(instId);
		UTF8Utilities.sanitize(dTime);
		UTF8Utilities.sanitize(hashKey);
		byte[] result = encryptSecret(secret, pin);
		UTF8Utilities.sanitize(secret);

		return result;
	}

	/**
	 * Creation of the secret seed for the 128 normal
	 * @param timeNow    Current system time in milliseconds
	 * @param timeStartApp   System time when the app was initialized in milliseconds
	 * @param bioPin     String user biometric Information
	 * @param pin        String user PIN
	 * @param sn         String user EAN bar code
	 * @param initPin 	 String user entered initial Pin
	 * @return String containing the encrypted secret
	 */
	public String createSecret128(long timeNow, long timeStartApp, String bioPin, String pin,
			String sn, String initPin) {
		try {
			return new String(createSecret128(timeNow, timeStartApp, bioPin
					.getBytes("UTF-8"), pin.getBytes("UTF-8"), sn
					.getBytes("UTF-8"), initPin.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Creation of the secret seed for the 128 normal
	 * @param timeNow    Current system time in milliseconds
	 * @param timeStartApp   System time when the app was initialized in milliseconds
	 * @param bioPin     byte[] user biometric Information
	 * @param pin        byte[] user PIN
	 * @param sn         byte[] user EAN bar code
	 * @param initPin    byte[] user entered initial Pin
	 * @return byte[] array  containing the encrypted secret
	 */
	public byte[] createSecret128(long timeNow, long timeStartApp, byte[] bioPin, byte[] pin,
			byte[] sn, byte[] initPin) {
		byte[] auxTimeNow, excecutionTime, arg, hash, instID, instTime, hashKey;

		/* Generate the system time as a parameter to hash in decimal */
		auxTimeNow = UTF8Utilities.toDec(timeNow);
		/* Generate the execution time */
		excecutionTime = UTF8Utilities.toDec(timeNow - timeStartApp);
		
		arg = UTF8Utilities.concat(auxTimeNow, syskey, excecutionTime, bioPin,
				pin, sn);

		hash = MathLIB.sha1Padding(arg);
		UTF8Utilities.sanitize(arg);
		/* Generate a random value, mixing the hash into the generator */
		SecureRandom rand = new SecureRandom();
		final long seed = UTF8Utilities.hexToDec(hash, 4, 8);

		for (int i = 0; i < (RANDSTEPS - 1); ++i) {
			rand.nextLong();
		}

		rand.setSeed(seed);

		long random = rand.nextLong();
		UTF8Utilities.sanitize(hash);
		hash = UTF8Utilities.decToHex(random);
		instID = new byte[8];
		hashKey = new byte[8 + 5];
		long instTime_f;
		do {
			hash = MathLIB.sha1Padding(hash);
			instTime_f = UTF8Utilities.toDecimal(hash, 8, 8, HEXADECIMAL);
			/* Generate instTime */
		} while ((instTime_f < 90000) || (instTime_f > 1674443648));
		instTime = UTF8Utilities.decToHex(instTime_f - timeNow / 1000
				+ ((long) 1 << (32 - 1)), 8);
		System.arraycopy(hash, 0, instID, 0, instID.length);
		System.arraycopy(hash, 16, hashKey, 0, hashKey.length);
		/* Append three hex digits derived from the initial pin */
		final long last4Dec = UTF8Utilities.toDecimal(initPin, 0, 4, DECIMAL);
		final byte[] to4Hex = UTF8Utilities.decToHex(last4Dec, 4);
		byte[] threeHexDig = new byte[3];
		System.arraycopy(to4Hex, 1, threeHexDig, 0, threeHexDig.length);
		byte[] secret = UTF8Utilities.concat(instID, instTime, hashKey,
				threeHexDig);
		byte[] result = encryptSecret(secret, pin);
		UTF8Utilities.sanitize(instTime, instID, hashKey, secret, hash);
		return result;
	}

	/**
	 * Creates the registration code
	 * @param initCode1 String containing the first digits of the EAN bar code
	 * @param initCode2 String containing the last digits of the EAN bar code
	 * @param initCode3 String containing the digits of the initial PIN
	 * @param pin        String containing the PIN
	 * @param encSecret  String with the encrypted secret
	 * @return String containing the registration code
	 */
	public String createRegCode(String initCode1, String initCode2,
			String initCode3, String pin, String encSecret) {
		try {
			return new String(createRegCode(initCode1.getBytes("UTF-8"),
					initCode2.getBytes("UTF-8"), initCode3.getBytes("UTF-8"),
					pin.getBytes("UTF-8"), encSecret.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Creates the registration code
	 * @param initCode1 byte[] containing the first digits of the EAN bar code
	 * @param initCode2 byte[] containing the last digits of the EAN bar code
	 * @param initCode3 byte[] containing the digits of the initial PIN
	 * @param pin       byte[] containing the PIN
	 * @param encSecret byte[] with the encrypted secret
	 * @return byte[] array containing the registration code
	 */
	public byte[] createRegCode(byte[] initCode1, byte[] initCode2,
			byte[] initCode3, byte[] pin, byte[] encSecret) {
		byte[] res;

		byte[] decryptedSecret = decryptSecret(encSecret, pin);

		/* Avoid checkdigits */
		byte[] auxDecryptedSecret = decryptedSecret;
		decryptedSecret = new byte[14];

		/* Eliminate the redundant hash bytes */
		System.arraycopy(auxDecryptedSecret, 0, decryptedSecret, 0, 8);
		System.arraycopy(auxDecryptedSecret, 10, decryptedSecret, 8, 6);

		byte[] key = UTF8Utilities.concat(initCode3, initCode1, initCode2);
		byte[] xor = xor(decryptedSecret, key, false);

		UTF8Utilities.sanitize(decryptedSecret);
		UTF8Utilities.sanitize(key);

		/* Generate checkdigit */
		int sum = 0;
		for (int i = 0; i < 14; i++) {

			sum += UTF8Utilities.hexToDec(xor[i]);
		}
		final byte[] hexSum = UTF8Utilities.decToHex((sum % 16));

		res = UTF8Utilities.concat(xor, hexSum);

		/* Convert the hex code to decimal digits */
		byte[] part1 = UTF8Utilities
				.toDec(UTF8Utilities.hexToDec(res, 0, 8), 10);
		byte[] part2 = UTF8Utilities
				.toDec(UTF8Utilities.hexToDec(res, 8, 7), 9);

		UTF8Utilities.sanitize(res);
		res = UTF8Utilities.concat(part1, part2);
		UTF8Utilities.sanitize(xor, hexSum, part1, part2);

		return res;
	}

	/**
	 * Creates the registration code
	 * @param initCode1 String containing the first digits of the EAN bar code
	 * @param initCode2 String containing the last digits of the EAN bar code
	 * @param initCode3 String containing the digits of the initial PIN
	 * @param pin        String containing the PIN
	 * @param encSecret  String with the encrypted secret
	 * @param timeNow    Current system time in milliseconds
	 * @return String containing the registration code
	 */
	public String createRegCode128(String initCode1, String initCode2,
			String initCode3, String pin, String encSecret, long timeNow) {
		try {
			return new String(createRegCode128(initCode1.getBytes("UTF-8"),
					initCode2.getBytes("UTF-8"), initCode3.getBytes("UTF-8"),
					pin.getBytes("UTF-8"), encSecret.getBytes("UTF-8"), timeNow));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Creates the registration code with 128 uses
	 * @param initCode1  byte[] containing the first digits of the EAN bar code
	 * @param initCode2  byte[] containing the last digits of the EAN bar code
	 * @param initCode3  byte[] containing the digits of the initial PIN
	 * @param pin        byte[] containing the PIN
	 * @param encSecret  byte[] with the encrypted secret
	 * @param timeNow    Current system time in milliseconds
	 * @return byte[] containing the registration code
	 */
	public byte[] createRegCode128(byte[] initCode1, byte[] initCode2,
			byte[] initCode3, byte[] pin, byte[] encSecret, long timeNow) {
		byte[] data = decryptSecret(encSecret, pin);
		byte[] key;
		byte[] instID = new byte[8];
		System.arraycopy(data, 0, instID, 0, instID.length);
		byte[] strDTime = new byte[8];
		System.arraycopy(data, 8, strDTime, 0, strDTime.length);
		byte[] hashKey = new byte[8 + 5];
		System.arraycopy(data, 16, hashKey, 0, hashKey.length);
		long dTime = UTF8Utilities.hexToDec(strDTime) - ((long) 1 << 31);
		byte[] instTime = UTF8Utilities.decToHex(
				(dTime + (timeNow / 1000)), 8);
		UTF8Utilities.sanitize(data);
		data = UTF8Utilities.concat(instID, instTime, hashKey);
		key = UTF8Utilities.concat(initCode3, initCode1, initCode2);
		byte[] res = xor(data, key, false);
		UTF8Utilities.sanitize(key);
		byte[] number = UTF8Utilities.concat(new byte[] { 0x30 }, res);
		byte[] auxControlDigs = MathLIB.sha1Padding(number);
		byte[] controlDigs = new byte[4];
		System.arraycopy(auxControlDigs, 0, controlDigs, 0, 4);
		UTF8Utilities.sanitize(auxControlDigs, number);
		byte[] serverReg = UTF8Utilities.concat(res, controlDigs);
		UTF8Utilities.sanitize(controlDigs, res);
		byte[] part1 = UTF8Utilities.toDec(UTF8Utilities.hexToDec(serverReg, 0,
				8), 10);
		byte[] part2 = UTF8Utilities.toDec(UTF8Utilities.hexToDec(serverReg, 8,
				8), 10);
		byte[] part3 = UTF8Utilities.toDec(UTF8Utilities.hexToDec(serverReg, 16,
				8), 10);
		byte[] part4 = UTF8Utilities.toDec(UTF8Utilities.hexToDec(serverReg, 24,
				8), 10);
		byte[] part5 = UTF8Utilities.toDec(UTF8Utilities
				.hexToDec(serverReg[32]), 2);
		UTF8Utilities.sanitize(serverReg);
		byte[] result = UTF8Utilities.concat(part1, part2, part3, part4, part5);
		UTF8Utilities.sanitize(part1, part2, part3, part4, part5);

		return result;
	}

	/**
	 * Checks the activation number against the server encrypted secret
	 * @param pin          the user PIN
	 * @param encSecret    a String containing the encrypted secret
	 * @param enteredActivNb Entered activation number
	 * @return boolean confirming the correction of the activation number
	 */
	public boolean verifyActivationNumber(StringBuffer pin, String encSecret,
			int enteredActivNb) {
		try {
			return verifyActivationNumber(pin.toString().getBytes("UTF-8"),
					encSecret.getBytes("UTF-8"), enteredActivNb);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Checks the activation number against the server encrypted secret
	 * @param pin            byte[] the user PIN
	 * @param encSecret      byte[] containing the encrypted secret
	 * @param enteredActivNb Entered activation number
	 * @return boolean confirming the correction of the activation number
	 */
	public boolean verifyActivationNumber(byte[] pin, byte[] encSecret,
			long enteredActivNb) {
		final byte[] decryptedSecret = xor(encSecret, pin, true);

		byte[] data = new byte[14];

		System.arraycopy(decryptedSecret, 0, data, 0, 8);
		System.arraycopy(decryptedSecret, 10, data, 8, 6);
		final byte[] hashActivation = MathLIB.sha1Padding(data);
		long activNb = UTF8Utilities.hexToDec(hashActivation, 0, 2);

		return (activNb == enteredActivNb);
	}

	/**
	 * Checks the activation number against the server encrypted secret 128 uses
	 * @param pin          the user PIN
	 * @param encSecret    a String containing the encrypted secret
	 * @param enteredActivNb Entered activation number
	 * @return boolean confirming the correction of the activation number
	 */
	public boolean verifyActivationNumber128(StringBuffer pin, String encSecret,
			int enteredActivNb) {
		try {
			return verifyActivationNumber128(pin.toString().getBytes("UTF-8"),
					encSecret.getBytes("UTF-8"), enteredActivNb);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	/**
	 * Checks the activation number against the server encrypted secret 128 uses
	 * @param pin             byte[] the user PIN
	 * @param encSecret       byte[] containing the encrypted secret
	 * @param enteredActivNb  Entered activation number
	 * @return boolean        confirming the correction of the activation number
	 */
	public boolean verifyActivationNumber128(byte[] pin, byte[] encSecret,
			long enteredActivNb) {
		final byte[] decryptedSecret = xor(encSecret, pin, true);

		byte[]  data = new byte[8];
		
		System.arraycopy(decryptedSecret, 0, data, 0, data.length);

		final byte[] hashActivation = MathLIB.sha1Padding(data);
		long activNb = UTF8Utilities.hexToDec(hashActivation, 0, 2);

		return (activNb == enteredActivNb);
	}
	/**
	 * Basic XOR encryption/decryption function
	 * @param input   byte array containing an input to encryption/decryption
	 * @param xorWith byte array containing the data to encrypt the xored data with
	 * @param shaSha  boolean for double sha hash
	 * @return byte[] containing xored input
	 */
	private byte[] xor(byte[] input, byte[] xorWith, boolean shaSha) {
		byte[] hash, arg, result;

		arg = UTF8Utilities.concat(xorWith, syskey);
		hash = MathLIB.sha1Padding(arg);

		if (shaSha) {
			UTF8Utilities.sanitize(arg);
			arg = UTF8Utilities.concat(xorWith, hash);
			UTF8Utilities.sanitize(hash);
			hash = MathLIB.sha1Padding(arg);
		}
		UTF8Utilities.sanitize(arg);

		byte[] auxResult = new byte[512];
		int resultLength = 0;

		for (int i = 0; i < input.length; i++) {
			final long data = UTF8Utilities.hexToDec(input[i]);
			final long key = UTF8Utilities.hexToDec(hash[i]);
			final long res = data ^ key;
			byte[] auxRes = UTF8Utilities.decToHex(res);
			System.arraycopy(auxRes, 0, auxResult, resultLength, auxRes.length);
			resultLength += auxRes.length;
		}

		UTF8Utilities.sanitize(hash);

		result = new byte[resultLength];

		System.arraycopy(auxResult, 0, result, 0, resultLength);
		UTF8Utilities.sanitize(auxResult);

		return result;
	}

}
