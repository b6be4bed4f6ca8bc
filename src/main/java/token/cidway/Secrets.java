package token.cidway;

import java.util.Random;

import otputils.sdk.cr.token.UTF8Utilities;

/**OTP seed data*/
public class Secrets {
	/**OTP seed data*/
    private byte[] secrets;
	/**Length of the OTP seed data*/
	private int secretsLength;
	/**Serial number of the OTP seed data*/
	private String serialNumber;
	/**Length of the serial number*/
    private int serialNumberLength;
    private static final Random RANDOM = new Random();
    public byte[] getSecrets() {
    	return secrets;
    }
    public void setSecrets(byte[] secrets) {
    	this.secrets = secrets;
    }
    public String getSerialNumber() {
    	return serialNumber;
	} 
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	/** Overwrites the seed data with random bytes */
	public void sanitize() {
        // Overwrites the array in place, so holders of the array from getSecrets see the random
        // bytes too. The serial number is kept.
        RANDOM.nextBytes(secrets);
	}

	/**
	 * Reads OTP seed data from the characters of a byte array
	 */
	public static Secrets fromByteArray(byte[] secretsByteArray) {
		Secrets result = new Secrets();
		// Layout is a 3-digit decimal secret length, the secret bytes, a 3-digit decimal serial
		// length, then the serial bytes. For example, a 16-byte secret with serial "AB12" is "016"
		// + 16 bytes + "004" + "AB12", 26 bytes in all.
		result.secretsLength = byteArrayToInt(secretsByteArray, 0, 3);
		result.secrets = new byte[result.secretsLength];
		System.arraycopy(secretsByteArray, 3, result.secrets, 0, result.secretsLength);
		// The serial length field starts right after the secret, at offset 3 + secretsLength.
		result.serialNumberLength = byteArrayToInt(secretsByteArray, result.secretsLength + 3, 3);
		byte data[] = new byte[result.serialNumberLength];
		System.arraycopy(secretsByteArray,  3 + 3 + result.secretsLength, data, 0, result.serialNumberLength);
		// Decoded with the platform default charset, the same one getBytes() uses in toByteArray.
		result.serialNumber = new String(data);
		return result;
	}

	/**
	 * Writes the OTP seed data as a byte array
	 */
	public static byte[] toByteArray(Secrets theSecrets) {
		byte[] secretsLength = intToByteArray(theSecrets.secrets.length, 3);
		// Counts encoded bytes, not characters, so it matches what fromByteArray reads back.
		byte[] serialNumberLength = intToByteArray(theSecrets.serialNumber.getBytes().length, 3);
		byte secretsByteArray[] = new byte[secretsLength.length + theSecrets.secrets.length + serialNumberLength.length + theSecrets.serialNumber.getBytes().length];

		System.arraycopy(secretsLength, 0, secretsByteArray, 0, secretsLength.length);
		System.arraycopy(theSecrets.secrets, 0, secretsByteArray, secretsLength.length, theSecrets.secrets.length);
		System.arraycopy(serialNumberLength, 0, secretsByteArray, secretsLength.length + theSecrets.secrets.length, serialNumberLength.length);
		System.arraycopy(theSecrets.serialNumber.getBytes(), 0, secretsByteArray, secretsLength.length + theSecrets.secrets.length +
																				serialNumberLength.length , theSecrets.serialNumber.getBytes().length);
		return secretsByteArray;
	}
	
	@SuppressWarnings("deprecation")
	private static byte[] intToByteArray(int length, int size) {
		// Left-padded with '0' so each length fills exactly size characters, e.g. 7 becomes "007".
		// A value with more digits than size makes the arraycopy start index negative and throw.
		byte lengthArray[] = new byte[size];
		for (int i = 0; i < lengthArray.length; ++i) {
			lengthArray[i] = '0';
		}
		byte data[] = UTF8Utilities.toDec(length);
		System.arraycopy(data, 0, lengthArray, lengthArray.length - data.length, data.length);
		return lengthArray;
	}
	@SuppressWarnings("deprecation")
	public static int byteArrayToInt(byte[] bytes, int offset, int length) {
		return (int) UTF8Utilities.toDecimal(bytes, offset, length, 10);
	}

	/**OTP seed data in the XML layout of version 0*/
	public static class XmlSecrets {
        /**The seed data as text*/
		private String secrets;
		/**Serial number of the OTP seed data*/
        private String serialNumber;

		public String getSecrets() {
			return secrets;
		}
		public void setSecrets(String secrets) {
			this.secrets = secrets;
		}
		
		public String getSerialNumber() {
			return serialNumber;
		}
		public void setSerialNumber(String serialNumber) {
			this.serialNumber = serialNumber;
		}
	}
}
