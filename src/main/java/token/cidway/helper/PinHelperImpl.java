/*
 * Checks PIN byte arrays against inclusive length bounds, ASCII-digit content, the library
 * complexity rule and a palindrome rule, and reports each failure as an IllegalPinException code.
 * It also re-keys stored secrets from an old PIN to a new one through the shared CWTOTPRL
 * instance. checkPin runs every check, while checkPinLength applies only the bounds.
 */
package token.cidway.helper;

import otputils.sdk.cr.token.CWTOTPRL;
import otputils.sdk.cr.token.CWTPML;

import token.core.exception.IllegalPinException;

public class PinHelperImpl implements PinHelper {
	private final int minPinLength;
	private final int maxPinLength;
	private final CWTOTPRL cwtotprl;

	public PinHelperImpl(int minPinLength, int maxPinLength, CWTOTPRL cwtotprl) {
		this.minPinLength = minPinLength;
		this.maxPinLength = maxPinLength;
		this.cwtotprl = cwtotprl;
	}
	
	@Override
	public void checkPin(byte[] pin) throws IllegalPinException {
		// Order sets the reported code: an empty PIN gets ERROR_PIN_EMPTY even when minPinLength is
		// 0, and length is checked before content.
		if (pin.length == 0) {
			throw new IllegalPinException(IllegalPinException.ERROR_PIN_EMPTY);
		} else if (!checkMin(pin) || !checkMax(pin)) {
			throw new IllegalPinException(IllegalPinException.ERROR_PIN_LENGTH);
		} else if (!isIntegerValue(pin)) {
			throw new IllegalPinException(IllegalPinException.ERROR_ILLEGAL_PIN);
		} else if (!CWTPML.checkPinComplexity(pin)) {
			throw new IllegalPinException(IllegalPinException.ERROR_TRIVIAL_PIN);
		} else if (isPalindrome(pin)) {
			throw new IllegalPinException(IllegalPinException.ERROR_TRIVIAL_PIN);
		}
	}
	
	@Override
	public void checkPinLength(byte[] pin) throws IllegalPinException {
		if (!checkMin(pin) || !checkMax(pin)) {
			throw new IllegalPinException(IllegalPinException.ERROR_PIN_LENGTH);
		}
	}

	@Override
	public byte[] changePin(byte[] oldPin, byte[] newPin, byte[] secrets) {
		// The secrets are decrypted with oldPin, and the plaintext is immediately encrypted under
		// newPin; newPin is not validated here.
		return cwtotprl.encryptSecret(cwtotprl.decryptSecret(secrets, oldPin),
				newPin);
	}

	private boolean isIntegerValue(byte[] pin) {
		boolean isNumber = true;
		for (int i = 0; i < pin.length && isNumber; i++) {
			// 48 to 57 are the ASCII codes of '0' to '9'. The loop stops at the first other byte,
			// and an empty array yields true.
			if (pin[i] >= 48 && pin[i] <= 57) {
				isNumber = true;
			} else {
				isNumber = false;
			}
		}
		return isNumber;
	}

	private boolean checkMin(byte[] pin) {
		// Both bounds are inclusive: with min 4 and max 8, PINs of 4 and 8 bytes pass.
		return minPinLength <= pin.length;
	}

	private boolean checkMax(byte[] pin) {
		return maxPinLength >= pin.length;
	}

	private boolean isPalindrome(byte[] pin) {
		boolean palindrome = true;
		// Mirrored pairs are compared up to the middle, so "1221" compares index 0 with 3 and 1
		// with 2. In "12321" the middle byte is never compared, so it counts as a palindrome.
		for (int i = 0; i < (pin.length / 2) && palindrome; i++) {
			if (pin[i] == pin[pin.length - 1 - i]) {
				palindrome = true;
			} else {
				palindrome = false;
			}
		}

		return pin.length > 0 && palindrome;
	}

}
