/*
 * Holds the PIN in application-wide state, encrypted under a fresh random key generated on each
 * setPin call. getPin decrypts it with that key, and any crypto failure is rethrown as
 * RuntimeException.
 */
package token.cidway;

import android.app.Application;

import java.math.BigInteger;
import java.security.SecureRandom;

public class CidwayApplication extends Application {

    private byte[] key;

    private byte[] pin;


    public void setPin(byte[] pin) {
        // 130 random bits written in base 32 give a key string of at most 26 characters, whose
        // bytes are handed to TokenCrypto.
        key = new BigInteger(130, new SecureRandom()).toString(32).getBytes();

        try {
            this.pin = TokenCrypto.encryptBytes(key, pin);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] getPin() {
        try {
            return TokenCrypto.decryptBytes(key, pin);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
