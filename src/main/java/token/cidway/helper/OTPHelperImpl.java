/*
 * Turns encrypted secrets and a PIN into codes. The CWTOTPRL library decrypts the secret, OTPTGL
 * builds the code, and the decrypted secret is then overwritten with random bytes. Two fixed
 * profiles set in the constructor are used: a type and length for plain OTPs, and another for
 * challenge signatures. The same profiles give the seconds between codes.
 */
package token.cidway.helper;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import otputils.sdk.cr.token.CWTOTPRL;
import otputils.sdk.cr.token.OTPTGL;

public class OTPHelperImpl implements OTPHelper {
    private static final Random RANDOM = new Random();
    private final CWTOTPRL theCWTOTPRL;
    private final OTPTGL theOTPTGL;
    private final String otpType;
    private final int otpLength;
    private final String signatureType;
    private final int signatureLength;

    public OTPHelperImpl(CWTOTPRL theCWTOTPRL, OTPTGL theOTPTGL,
                         String otpType, int otpLength, String signatureType, int signatureLength) {
        this.otpLength = otpLength;
        this.signatureLength = signatureLength;
        this.otpType = otpType;
        this.signatureType = signatureType;
        this.theCWTOTPRL = theCWTOTPRL;
        this.theOTPTGL = theOTPTGL;
    }

    @Override
    public int getTimeToWaitForOTP() {
        return theOTPTGL.secondsBetweenCodes(getOTPTypeFromString(otpType), otpLength);
    }

    public int getTimeToWaitForSignature() {
        return theOTPTGL.secondsBetweenCodes(getOTPTypeFromString(signatureType), signatureLength);
    }

    private String generateOtp(byte[] encodedSecrets, byte[] pin, String challenge, String type, int length) {
        byte[] secret = theCWTOTPRL.decryptSecret(encodedSecrets, pin);
        // A non-empty challenge turns challenge mode on, so the two-argument createOtp, which
        // passes "", never uses one.
        byte[] otpBytes = theOTPTGL.createOTP(secret, length, challenge.length() > 0,
                challenge.toCharArray(), getOTPTypeFromString(type));
        RANDOM.nextBytes(secret);
        try {
            return new String(otpBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never happen
            throw new RuntimeException(e);
        }
    }

    private byte getOTPTypeFromString(String otpType) {
        byte res = OTPTGL.CHARSET_DECIMAL;

        // The match ignores case: "alpha" gives alphanumeric and "Hex" gives hex. Any other text,
        // including "DECIMAL" or "", gives decimal, and null throws NullPointerException.
        String auxOtpType = otpType.toUpperCase();
        if (auxOtpType.compareTo("ALPHA") == 0) {
            res = OTPTGL.CHARSET_ALPHANUMERIC;
        } else if (auxOtpType.compareTo("HEX") == 0) {
            res = OTPTGL.CHARSET_HEX;
        }

        return res;
    }

    @Override
    public String createOtp(byte[] encodedSecrets, byte[] pin) {
        return generateOtp(encodedSecrets, pin, "", otpType, otpLength);
    }

    @Override
    public String createOtp(byte[] encodedSecrets, byte[] pin, String challenge) {
        // Uses the signature type and length instead of the OTP ones.
        return generateOtp(encodedSecrets, pin, challenge, signatureType, signatureLength);
    }
}
