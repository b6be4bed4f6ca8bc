/*
 * Generates OTPs and signatures. It decrypts the stored secret with the PIN, then asks the OTP
 * generator for a code of the configured character type and length. The OTP and the signature each
 * keep their own type and length. The two-argument createOtp uses the OTP settings, and the
 * challenge overload uses the signature settings. The wait-time methods ask the generator for the
 * seconds between codes for the same settings.
 */
package token.core.helper;

import otputils.sdk.cr.token.CWTOTPRL;
import otputils.sdk.cr.token.OTPTGL;

public class OTPHelperImpl implements OTPHelper {

	private final int otpLength;
	private final int signatureLength;
	private final String otpType;
	private final String signatureType;

	private final CWTOTPRL theCWTOTPRL;
	private final OTPTGL theOTPTGL;

	public OTPHelperImpl(final CWTOTPRL theCWTOTPRL,
						 final OTPTGL theOTPTGL,
						 final String otpType,
						 final int otpLength,
						 final String signatureType,
						 final int signatureLength) {
		this.otpLength = otpLength;
		this.signatureLength = signatureLength;
		this.otpType = otpType;
		this.signatureType = signatureType;

		this.theCWTOTPRL = theCWTOTPRL;
		this.theOTPTGL = theOTPTGL;
	}
	
	@Override
	public String createOtp(final String encryptedSecrets, final char[] pin) {
		return generateOtp(encryptedSecrets, pin, "", otpType, otpLength);
	}

	@Override
	public String createOtp(final String encryptedSecrets, final char[] pin, final String challenge) {
		return generateOtp(encryptedSecrets, pin, challenge, signatureType, signatureLength);
	}

	@Override
	public int getTimeToWaitForOTP() {
		return theOTPTGL.secondsBetweenCodes(getOTPTypeFromString(otpType), otpLength);
	}

	@Override
	public int getTimeToWaitForSignature() {
		return theOTPTGL.secondsBetweenCodes(getOTPTypeFromString(signatureType), signatureLength);
	}

	private String generateOtp(String encryptedSecrets, char[] pin, String challenge, String generateOTPType, int codeLen) {
        String secret = theCWTOTPRL.decryptSecret(encryptedSecrets, String.valueOf(pin));
        // The challenge must not be null; for example "  " trims to empty and gives false.
        boolean useDataToSign = challenge.trim().length() > 0; // the challenge is only used when it is not blank
		return theOTPTGL.createOTP(secret, codeLen, useDataToSign, challenge, getOTPTypeFromString(generateOTPType));
	}
	
	// Maps the type name to its code: ALPHA = 2, HEX = 1, anything else = 0
	private byte getOTPTypeFromString(final String otpType) {
		// The match ignores case, so "hex" selects CHARSET_HEX. The type must not be null, and an
		// unknown name such as "num" selects decimal.
		String charset = otpType.toUpperCase();
		return (charset.compareTo("ALPHA") == 0 ? OTPTGL.CHARSET_ALPHANUMERIC :
				charset.compareTo("HEX") == 0 ? OTPTGL.CHARSET_HEX :
				OTPTGL.CHARSET_DECIMAL);
	}
}
