package token.core;

import android.app.Application;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Application global class. Used for holding the encrypted PIN between activities.
 */
public class TokenApplication extends Application {

    private char[] pin;

    private char[] key;

    /**
     * Encrypts user given pin and saves result.
     *
     * @param pin pin
     */
    public void setPin(final char[] pin) {
        // Each call draws a fresh 130-bit random key, written in base 32 (at most 26 digits), so
        // the stored encrypted pin is replaced too.
        key = new BigInteger(130, new SecureRandom()).toString(32).toCharArray();
        try {
            this.pin = TokenCrypto.encrypt(String.valueOf(key), String.valueOf(pin)).toCharArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts and returns user pin.
     *
     * @return user pin
     */
    public char[] getPin() {
        try {
            // Precondition: setPin has run. Otherwise String.valueOf on the null arrays throws,
            // which is rethrown as RuntimeException.
            return TokenCrypto.decrypt(String.valueOf(key), String.valueOf(pin)).toCharArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
