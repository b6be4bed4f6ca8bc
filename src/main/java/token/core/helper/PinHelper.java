package token.core.helper;

import token.core.exception.IllegalPinException;

/**
 * Implementations report each failed check through IllegalPinException. changePin returns a newly
 * encrypted secret; the caller keeps the result, since the input string is not modified.
 */
public interface PinHelper {

	/**
	 * Check Pin
	 * 
	 * @param pin
	 *            PIN to check
	 * @throws NullPointerException
	 *             If <tt>pin</tt> is <tt>null</tt>
	 * @throws IllegalPinException
	 *             if the PIN is not valid
	 */
	void checkPin(String pin) throws IllegalPinException;

	/**
	 * Check Pin Length
	 * 
	 * @param pin
	 *            PIN to check
	 * @throws NullPointerException
	 *             If <tt>pin</tt> is <tt>null</tt>
	 * @throws IllegalPinException
	 *             if the PIN length is not valid
	 */
	void checkPinLength(String pin) throws IllegalPinException;

	/**
	 * Change Pin
	 * 
	 * @param oldPin
	 *            Current Pin
	 * @param newPin
	 *            New pin
	 * @param encryptedSecret
	 *            Secret created during registration
	 * @return Secret encrypted with the new PIN
	 */
	String changePin(String oldPin, String newPin, String encryptedSecret);

}
