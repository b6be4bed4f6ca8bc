package token.cidway;

import java.security.GeneralSecurityException;

/**
 * Byte-array encryption of the token.cidway program; the same cipher as token.core.TokenCrypto.
 */
public final class TokenCrypto {

	private TokenCrypto() {
		// static methods only
	}

	public static byte[] encryptBytes(byte[] key, byte[] data) throws GeneralSecurityException {
		return token.core.TokenCrypto.encryptBytes(key, data);
	}

	public static byte[] decryptBytes(byte[] key, byte[] data) throws GeneralSecurityException {
		return token.core.TokenCrypto.decryptBytes(key, data);
	}
}
