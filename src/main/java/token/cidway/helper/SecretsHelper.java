/*
 * Declares saving, loading and deleting one Secrets record; saving and loading may throw
 * IOException.
 */
package token.cidway.helper;

import java.io.IOException;

import token.cidway.Secrets;

public interface SecretsHelper {

    public void saveSecrets(Secrets secrets) throws IOException;
    public Secrets retrieveSecrets() throws IOException;
    public void deleteSecrets();
}
