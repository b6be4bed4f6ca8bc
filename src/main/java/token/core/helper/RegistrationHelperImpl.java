package token.core.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import otputils.sdk.cr.token.CWTOTPRL;

import token.core.exception.RegistrationException;

public class RegistrationHelperImpl implements RegistrationHelper {

	protected final long applicationStartTime;
	protected final boolean is128bits;
	protected final CWTOTPRL theCWTOTPRL;

	/**
	 * Create a RegistrationHelper
	 * 
	 * @param theCWTOTPRL
	 *            the CWTOTPRL object employed in operations with the Authenticator
	 * @param applicationTime
	 *            the application start time
	 * @param is128bits
	 *            <tt>true</tt> to use the 128 bits operations
	 */
	public RegistrationHelperImpl(CWTOTPRL theCWTOTPRL, long applicationTime, boolean is128bits) {
		this.applicationStartTime = applicationTime;
		this.is128bits = is128bits;
		this.theCWTOTPRL = theCWTOTPRL;
	}

	/**
	 * A non-numeric code and a failed verification both give ERROR_INVALID_ACTIVATION_CODE. A code
	 * outside int range also fails parsing and gives it. Any other exception is wrapped.
	 */
	public void verifyActivationCode(String activationCode, String pin, String encryptedSecrets)
			throws RegistrationException {
		boolean isValid;

		try {
			final int activationNumber = Integer.parseInt(activationCode);

			if (is128bits) {
				isValid = theCWTOTPRL.verifyActivationNumber128(new StringBuffer(pin), encryptedSecrets,
						activationNumber);
			} else {
				isValid = theCWTOTPRL.verifyActivationNumber(new StringBuffer(pin), encryptedSecrets,
						activationNumber);
			}

		} catch (NumberFormatException nfe) {
			throw new RegistrationException(RegistrationException.ERROR_INVALID_ACTIVATION_CODE);
		} catch (Exception e) {
			throw new RegistrationException(e);
		}

		if (!isValid) {
			throw new RegistrationException(RegistrationException.ERROR_INVALID_ACTIVATION_CODE);
		}

	}

	/**
	 * initCode needs at least 18 characters, or substring throws StringIndexOutOfBoundsException.
	 * Characters after 18 are ignored. The first two 6-character parts form the serial number.
	 */
	public Map<String, String> createRegistrationCode(String pin, String biometricPIN, String initCode)
			throws RegistrationException {

		final String initCode1 = initCode.substring(0, 6);
		final String initCode2 = initCode.substring(6, 12);
		final String initCode3 = initCode.substring(12, 18);

		// the serial number is made of the first two parts of the init code
		final String serialNumber = initCode1 + initCode2;
		String encryptedSecrets;
		String registrationCode;

		if (is128bits) {

			// The clock is read separately for the secret and for the registration code, so the
			// two timestamps can differ.
			encryptedSecrets = theCWTOTPRL.createSecret128(System.currentTimeMillis(), applicationStartTime,
					biometricPIN, pin, serialNumber, initCode.substring(12, 18));
			registrationCode = theCWTOTPRL.createRegCode128(initCode1, initCode2, initCode3, pin, encryptedSecrets,
					System.currentTimeMillis());

		} else {

			encryptedSecrets = theCWTOTPRL.createSecret(System.currentTimeMillis(), applicationStartTime, biometricPIN,
					pin, serialNumber);
			registrationCode = theCWTOTPRL.createRegCode(initCode1, initCode2, initCode3, pin, encryptedSecrets);

		}

		// Only the secrets and the registration code are filled. The returned map rejects changes.
		final Map<String, String> returnValue = new HashMap<String, String>();
		returnValue.put(ENCRYPTED_SECRETS, encryptedSecrets);
		returnValue.put(REGISTRATION_CODE, registrationCode);
		return Collections.unmodifiableMap(returnValue);
	}

}
