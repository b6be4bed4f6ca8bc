package token.core.helper;

/**
 * Keys of the unmodifiable map returned by RegistrationHelperImpl.createRegistrationCode.
 */
public interface RegistrationHelper {
	/**
	 * Key used to access the encrypted secrets in a map
	 */
	String ENCRYPTED_SECRETS = "ENCRYPTED_SECRETS";
	/**
	 * Key used to access the registration code in a map
	 */
	String REGISTRATION_CODE = "REGISTRATION_CODE";
	/**
	 * Key used to access the token serial number in a map
	 */
	String SERIAL_NUMBER = "SERIAL_NUMBER";

}
