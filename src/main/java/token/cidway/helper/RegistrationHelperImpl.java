/*
 * Wraps CWTOTPRL registration calls and picks the 128-bit or default variant from a constructor
 * flag. verifyActivationCode parses the code as an int and throws RegistrationException unless the
 * library accepts it. createRegistrationCode splits an 18-character init code into three
 * 6-character parts and builds encrypted secrets from the current time, application start time,
 * bioPin, pin and serial number. It then builds the registration code from those secrets and
 * returns both in an unmodifiable map.
 */
package token.cidway.helper;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import otputils.sdk.cr.token.CWTOTPRL;

import token.core.exception.RegistrationException;
import token.core.helper.RegistrationHelper;

/**
 * The RegistrationHelper implementation.
 */
public class RegistrationHelperImpl implements RegistrationHelper {

	protected final long applicationStartTime;
	protected final boolean is128bits;
	protected final CWTOTPRL theCWTOTPRL;

	/**
	 * Constructor method.
	 * 
	 * @param theCWTOTPRL
	 *            CWTOTPRL instance to use.
	 * @param applicationStartTime
	 *            Application start time.
	 * @param is128bits
	 *            If true use 128 bits algorithms, if false use the default
	 *            algorithms
	 */
	public RegistrationHelperImpl(CWTOTPRL theCWTOTPRL,
            				      long applicationStartTime, 
            				      boolean is128bits) {
		this.applicationStartTime = applicationStartTime;
		this.is128bits = is128bits;
		this.theCWTOTPRL = theCWTOTPRL;
	}

	/**
	 * @see ManualRegistrationHelper#verifyActivationCode(String, byte[], byte[])
	 */
	public void verifyActivationCode(String activationCode, byte[] pin,
			byte[] encryptedSecrets) throws RegistrationException {
		boolean isValid;
		try {
			// A null, non-numeric or out-of-int-range code throws NumberFormatException and gets
			// ERROR_INVALID_ACTIVATION_CODE, the same as a failed verification.
			int activationNumber = Integer.parseInt(activationCode);
			if (is128bits) {
				isValid = theCWTOTPRL.verifyActivationNumber128(
						pin, encryptedSecrets, activationNumber);
			} else {
				isValid = theCWTOTPRL.verifyActivationNumber(pin,
						encryptedSecrets, activationNumber);
			}
		} catch(NumberFormatException e) {
			throw new RegistrationException(RegistrationException.ERROR_INVALID_ACTIVATION_CODE);
		} catch (Exception e) {
			// Other library failures are wrapped with their cause instead of being reported as
			// ERROR_INVALID_ACTIVATION_CODE.
			throw new RegistrationException(e);
		}
		// isValid is definitely assigned here because every catch branch throws.
		if (!isValid) {
			throw new RegistrationException(RegistrationException.ERROR_INVALID_ACTIVATION_CODE);
		}
	}

	/**
	 * @see ManualRegistrationHelper#createRegistrationCode(byte[], String, String)
	 */
	public Map<String, byte[]> createRegistrationCode(byte[] pin,
			String bioPin, String initCode) throws RegistrationException {
		// initCode needs at least 18 characters; otherwise substring throws
		// StringIndexOutOfBoundsException, not RegistrationException. For example,
		// "AAAAAABBBBBBCCCCCC" gives the parts AAAAAA, BBBBBB and CCCCCC, and the serial number
		// AAAAAABBBBBB.
		String initCode1 = initCode.substring(0, 6);
		String initCode2 = initCode.substring(6, 12);
		String initCode3 = initCode.substring(12, 18);
		String serialNumber = initCode1 + initCode2;

		byte[] encryptedSecrets;
		byte[] registrationCode;
		if (is128bits) {
			try {
				// Only the 128-bit path passes the third part into secret creation and a clock
				// reading into createRegCode128. Each clock reading is taken separately, so the
				// two values can differ.
				encryptedSecrets = theCWTOTPRL.createSecret128(
						System.currentTimeMillis(), applicationStartTime, bioPin
								.getBytes("UTF-8"), pin, serialNumber.getBytes("UTF-8"), initCode
								.substring(12, 18).getBytes("UTF-8") );
				registrationCode = theCWTOTPRL.createRegCode128(
						initCode1.getBytes("UTF-8"), initCode2.getBytes("UTF-8"), initCode3.getBytes("UTF-8"), pin,
						encryptedSecrets, System.currentTimeMillis());
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support.
				throw new RuntimeException(e); // this shouldn't be possible
			}
		} else {
			try {
				encryptedSecrets = theCWTOTPRL.createSecret(
						System.currentTimeMillis(), applicationStartTime, bioPin
								.getBytes("UTF-8"), pin, serialNumber.getBytes("UTF-8"));
				registrationCode = theCWTOTPRL.createRegCode(
						initCode1.getBytes("UTF-8"), initCode2.getBytes("UTF-8"), initCode3.getBytes("UTF-8"), pin,
						encryptedSecrets);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e); // this shouldn't be possible
			}
		}

		// The map is unmodifiable, but it holds the library's byte arrays directly and does not
		// copy them.
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		result.put("ENCRYPTED_SECRETS", encryptedSecrets);
		result.put("REGISTRATION_CODE", registrationCode);

		return Collections.unmodifiableMap(result);
	}
}
