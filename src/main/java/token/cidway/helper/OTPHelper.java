/*
 * Produces plain OTPs and challenge signatures from encrypted secrets and a PIN, plus their
 * refresh intervals.
 */
package token.cidway.helper;

public interface OTPHelper {

    int getTimeToWaitForOTP();
    int getTimeToWaitForSignature();

    String createOtp(byte[] encodedSecrets, byte[] pin);

    String createOtp(byte[] encodedSecrets, byte[] pin, String challenge);
}
