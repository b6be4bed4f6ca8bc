package token.core.helper;

import otputils.sdk.cr.token.CWTOTPRL;

import token.core.exception.RegistrationException;

public class ManualRegistrationHelperImpl extends RegistrationHelperImpl implements ManualRegistrationHelper {

	/**
	 * Exactly 18 characters after trimming, whereas the automatic flow accepts 18 or more.
	 */
	private final static int INIT_CODE_LENGTH = 18;

	public ManualRegistrationHelperImpl(final CWTOTPRL theCWTOTPRL,
										final long applicationStartTime,
										final boolean is128bits) {
		super(theCWTOTPRL, applicationStartTime, is128bits);
	}

	/*
	 * Verifies the init code used to assign the secrets.  
	 * 
	 * Params: 
	 * 		initCode - A String with the init code to be verified (surrounding whitespace is ignored)
	 * 
	 * Returns:
	 *  	A String with the serial number. If verification fails, an exception is launched.
	 */
	@Override
	public String verifyInitCode(final String initCode) throws RegistrationException {
		String auxInitCode = initCode.trim();
		
		if (auxInitCode.length() != INIT_CODE_LENGTH) {
			throw new RegistrationException(RegistrationException.ERROR_INVALID_INIT_CODE);
		}
		
		// The throw for a false result is caught below and rethrown with the same code, so callers
		// always see ERROR_INVALID_INIT_CODE.
		try {
			boolean isValid = theCWTOTPRL.verifyInitCode(auxInitCode.substring(0, 6), auxInitCode.substring(6, 12), auxInitCode.substring(12, 18));
			if (! isValid) {
				throw new RegistrationException(RegistrationException.ERROR_INVALID_INIT_CODE);
			}
		}
		catch (Exception e) {
			throw new RegistrationException(RegistrationException.ERROR_INVALID_INIT_CODE);
		}
		
		// The serial number is the first 12 characters, e.g. "123456789012345678" gives
		// "123456789012".
		return auxInitCode.substring(0, 12);
	}

	/*
	 * Formats the user registration code as dash-separated blocks.
	 * 
	 * Params: 
	 * 		registrationCode - A String with the registration code (no separators)
	 * 
	 * Returns:
	 * 		A String with the formatted registration code 
	 */

	@Override
	public String formatRegistrationCode(final String regCodeIn) {
		// The input needs at least 42 characters (128-bit) or 19 characters. Shorter input throws
		// StringIndexOutOfBoundsException, and extra characters are dropped.
		if (is128bits) {
			// 42 chars, to be rendered as 7 sets of 6 chars
			return String.format("%s-%s-%s-%s-%s-%s-%s",
					regCodeIn.subSequence(0, 6),
					regCodeIn.subSequence(6, 12),
					regCodeIn.subSequence(12, 18),
					regCodeIn.subSequence(18, 24),
					regCodeIn.substring(24, 30),
					regCodeIn.substring(30, 36),
					regCodeIn.substring(36, 42));
		}
		else {
			// 19 chars, to be rendered as one set of 4 and three sets of 5 chars.
			return String.format("%s-%s-%s-%s",
					regCodeIn.subSequence(0, 4),
					regCodeIn.subSequence(4, 9),
					regCodeIn.subSequence(9, 14),
					regCodeIn.subSequence(14, 19));
		}
	}
}
