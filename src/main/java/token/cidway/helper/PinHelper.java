/*
 * Declares PIN checks that throw IllegalPinException, and a PIN change over secrets that returns
 * bytes.
 */
package token.cidway.helper;

import token.core.exception.IllegalPinException;

public interface PinHelper {
    void checkPin(byte[] pin) throws IllegalPinException;

    byte[] changePin(byte[] oldPin, byte[] newPin, byte[] secrets);

    void checkPinLength(byte[] newPin) throws IllegalPinException;
}
