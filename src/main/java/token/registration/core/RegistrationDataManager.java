package token.registration.core;

import java.io.Serializable;

/**
 * Registration data of an older version. Only its serialized Secrets record is still read, to
 * migrate the file it wrote.
 */
public class RegistrationDataManager {

	/**
	 * The record written to the file "secrets": the secret encrypted under the PIN and the
	 * token's serial number.
	 */
	public static class Secrets implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String encryptedSecret;

		private final String serialNumber;

		public Secrets(String encryptedSecret, String serialNumber) {
			this.encryptedSecret = encryptedSecret;
			this.serialNumber = serialNumber;
		}

		public String getEncryptedSecret() {
			return encryptedSecret;
		}

		public String getSerialNumber() {
			return serialNumber;
		}
	}
}
