package token.core.helper;

import otputils.sdk.cr.token.CWTOTPRL;
import otputils.sdk.cr.token.CWTPML;

import token.core.exception.IllegalPinException;

public class PinHelperImpl implements PinHelper {

	private final int minPinLength;
	private final int maxPinLength;

	private final CWTOTPRL cwtotprl;

	/**
	 * Construct a PinHelperImpl to ensure that a PIN meets the required criteria
	 * 
	 * @param minPinLength
	 *            minimum number of digits
	 * @param maxPinLength
	 *            maximum number of digits
	 * @param cwtotprl
	 *            utility used to decrypt and encrypt the secrets
	 */
	public PinHelperImpl(int minPinLength, int maxPinLength, CWTOTPRL cwtotprl) {
		this.minPinLength = minPinLength;
		this.maxPinLength = maxPinLength;
		this.cwtotprl = cwtotprl;
	}

	/**
	 * The checks run in a fixed order, so the first failure decides the code. Empty gives
	 * ERROR_PIN_EMPTY, length ERROR_PIN_LENGTH, non-digits ERROR_ILLEGAL_PIN, and complexity or a
	 * palindrome ERROR_TRIVIAL_PIN. A null pin throws NullPointerException at the first length()
	 * call.
	 */
	public void checkPin(String pin) throws IllegalPinException {

		if (pin.length() == 0) {
			throw new IllegalPinException(IllegalPinException.ERROR_PIN_EMPTY);
		}

		if (!checkMin(pin) || !checkMax(pin)) {
			throw new IllegalPinException(IllegalPinException.ERROR_PIN_LENGTH);
		}

		// Long.valueOf also accepts a leading sign, so "-1234" passes here. Digit strings above
		// Long.MAX_VALUE (19 digits or more) fail with ERROR_ILLEGAL_PIN.
		if (!isIntegerValue(pin)) {
			throw new IllegalPinException(IllegalPinException.ERROR_ILLEGAL_PIN);
		}

		if (!CWTPML.checkPinComplexity(pin)) {
			throw new IllegalPinException(IllegalPinException.ERROR_TRIVIAL_PIN);
		}

		// A one-digit PIN counts as a palindrome, as do "1221" and "444".
		if (isPalindrome(pin)) {
			throw new IllegalPinException(IllegalPinException.ERROR_TRIVIAL_PIN);
		}

	}

	/**
	 * An empty PIN passes here when minPinLength is 0.
	 */
	public void checkPinLength(String pin) throws IllegalPinException {
		if (!checkMin(pin) || !checkMax(pin)) {
			throw new IllegalPinException(IllegalPinException.ERROR_PIN_LENGTH);
		}
	}

	/**
	 * The old PIN must decrypt the secret before it can be encrypted under the new PIN.
	 */
	public String changePin(String oldPin, String newPin, String encryptedSecret) {
		final String secret = cwtotprl.decryptSecret(encryptedSecret, oldPin);
		return cwtotprl.encryptSecret(secret, newPin);
	}

	private boolean isIntegerValue(String pin) {
		boolean returnValue = false;
		try {
			Long.valueOf(pin);
			returnValue = true;
		} catch (NumberFormatException e) {
		}
		return returnValue;
	}

	private boolean checkMin(String pin) {
		return (minPinLength <= pin.length());
	}

	private boolean checkMax(String pin) {
		return (maxPinLength >= pin.length());
	}

	/**
	 * Verify if the <tt>inputPIN</tt> is a palindrome. Normal Palindrome: For example "12321", "444" etc..
	 * 
	 * @param inputPIN
	 *            containing the PIN we want to check
	 * @return <tt>true</tt> if <tt>inputPIN</tt> is a palindrome
	 */
	private boolean isPalindrome(String inputPIN) {
		final StringBuilder reversedPIN = new StringBuilder();

		for (int i = 0; i < inputPIN.length(); i++) {
			reversedPIN.insert(0, inputPIN.charAt(i));
		}

		return inputPIN.equals(reversedPIN.toString());
	}

}
