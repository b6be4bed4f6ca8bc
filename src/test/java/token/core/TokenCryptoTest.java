/*
 * Checks both TokenCrypto classes: text through token.core.TokenCrypto and bytes through
 * token.cidway.TokenCrypto must round-trip with the same key, and decryption with another key or
 * of text that was never encrypted must throw GeneralSecurityException.
 */
package token.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class TokenCryptoTest {

    @Test
    public void textRoundTripsAndAnotherKeyIsRefused() throws Exception {
        String encrypted = TokenCrypto.encrypt("device key", "<secrets>abc</secrets>");
        // The ciphertext must differ from the input.
        assertNotEquals("<secrets>abc</secrets>", encrypted);
        assertEquals("<secrets>abc</secrets>", TokenCrypto.decrypt("device key", encrypted));
        try {
            // A different key must fail with GeneralSecurityException rather than return garbage.
            TokenCrypto.decrypt("other key", encrypted);
            fail("another key decrypted");
        } catch (GeneralSecurityException expected) {
        }
        try {
            // Plain text passed in as if it were ciphertext is refused the same way.
            TokenCrypto.decrypt("device key", "<secrets>plain</secrets>");
            fail("plain text decrypted");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void bytesRoundTripAndAnotherKeyIsRefused() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        // The class in token.cidway works on byte arrays, with the key given as bytes as well.
        byte[] encrypted = token.cidway.TokenCrypto.encryptBytes("key".getBytes(), data);
        assertArrayEquals(data, token.cidway.TokenCrypto.decryptBytes("key".getBytes(), encrypted));
        try {
            // A key differing in only one byte still fails.
            token.cidway.TokenCrypto.decryptBytes("kez".getBytes(), encrypted);
            fail("another key decrypted");
        } catch (GeneralSecurityException expected) {
        }
    }
}
