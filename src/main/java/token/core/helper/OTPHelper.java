/*
 * Contract for generating one-time codes and challenge signatures from an encrypted secret and
 * PIN, and for the wait time between codes.
 */
package token.core.helper;

public interface OTPHelper {

	String createOtp(String encryptedSecret, char[] pin);

	String createOtp(String encryptedSecret, char[] pin, String dataToSign);

	int getTimeToWaitForOTP();
	int getTimeToWaitForSignature();
}
