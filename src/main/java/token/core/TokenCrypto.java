package token.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption under a key derived from a key text: AES-GCM with the SHA-256 of the key
 * and a fresh random IV in front of the cipher text. GCM authenticates, so another key fails
 * instead of giving garbage.
 */
public final class TokenCrypto {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private TokenCrypto() {
		// static methods only
	}

	/**
	 * Encrypts the text; the result is Base64 text.
	 */
	public static String encrypt(String key, String text) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(
				encryptBytes(key.getBytes(StandardCharsets.UTF_8), text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Decrypts what encrypt gave under the same key.
	 */
	public static String decrypt(String key, String text) throws GeneralSecurityException {
		try {
			return new String(decryptBytes(key.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(text)),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("not an encrypted text", e);
		}
	}

	public static byte[] encryptBytes(byte[] key, byte[] data) throws GeneralSecurityException {
		final byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
		final byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	public static byte[] decryptBytes(byte[] key, byte[] data) throws GeneralSecurityException {
		if (data.length < IV_LENGTH) {
			throw new GeneralSecurityException("encrypted data too short");
		}
		return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH))
				.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		final byte[] hash = MessageDigest.getInstance("SHA-256").digest(key);
		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(hash, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}
}
