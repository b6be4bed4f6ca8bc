package token.core.helper;

import java.io.IOException;

import token.core.Secrets;

/**
 * Stores one Secrets object per device. retrieveSecrets throws IOException when nothing is stored.
 */
public interface SecretsHelper {
	/**
	 * Saves secrets
	 * 
	 * @param secrets
	 *            {@link Secrets} to save
	 * @throws IOException
	 */
	void saveSecrets(Secrets secrets) throws IOException;

	/**
	 * Retrieves {@link Secrets}
	 * 
	 * @return {@link Secrets}
	 * @throws IOException
	 */
	Secrets retrieveSecrets() throws IOException;

	/**
	 * Deletes saved {@link Secrets}
	 */
	void deleteSecrets();
}
