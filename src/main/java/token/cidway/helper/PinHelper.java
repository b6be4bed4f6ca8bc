package token.cidway.helper;

import token.core.exception.IllegalPinException;

public interface PinHelper {
    void checkPin(byte[] pin) throws IllegalPinException;

    byte[] changePin(byte[] pin, byte[] newPin, byte[] confirmPin);

    void checkPinLength(byte[] newPin) throws IllegalPinException;
}
