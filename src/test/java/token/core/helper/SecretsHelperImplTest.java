/*
 * Checks the injected SecretsHelper: secrets saved to the file "data" must not show the secret or
 * serial as plain text, must read back intact and must be gone after deletion. A record serialized
 * by the older RegistrationDataManager into the file "secrets" must be read, moved into the
 * current store and its old file removed.
 */
package token.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;
import token.TestHost;
import token.core.Secrets;
import token.registration.core.RegistrationDataManager;

@RunWith(RobolectricTestRunner.class)
public class SecretsHelperImplTest {

    private Context context;
    private SecretsHelper helper;

    @Before
    public void setUp() {
        context = TestHost.context();
        // The helper comes from the RoboGuice injector, so the implementation bound in the app is
        // tested.
        helper = RoboGuice.getInjector(context).getInstance(SecretsHelper.class);
    }

    @Test
    public void secretsAreSavedEncryptedReadBackAndDeleted() throws IOException {
        Secrets secrets = new Secrets();
        secrets.setSecrets("encrypted-secret");
        secrets.setSerialNumber("123456789012");
        helper.saveSecrets(secrets);
        // Reads the stored file as raw text to check that it does not hold the values in the
        // clear.
        String stored = new String(Files.readAllBytes(context.getFileStreamPath("data").toPath()), StandardCharsets.UTF_8);
        assertFalse(stored, stored.contains("123456789012") || stored.contains("encrypted-secret"));

        Secrets read = helper.retrieveSecrets();
        assertEquals("encrypted-secret", read.getSecrets());
        assertEquals("123456789012", read.getSerialNumber());

        helper.deleteSecrets();
        try {
            // After deletion, reading again must throw FileNotFoundException.
            helper.retrieveSecrets();
            fail("secrets read after deletion");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void theSerializedRecordOfAnOlderVersionMigrates() throws IOException {
        // Writes the older layout by hand: a Java-serialized RegistrationDataManager.Secrets
        // object in the file "secrets".
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("secrets", Context.MODE_PRIVATE));
        out.writeObject(new RegistrationDataManager.Secrets("old-secret", "210987654321"));
        out.close();

        Secrets read = helper.retrieveSecrets();
        assertEquals("old-secret", read.getSecrets());
        assertEquals("210987654321", read.getSerialNumber());
        // Reading migrates the record: the old file is deleted.
        assertFalse(context.getFileStreamPath("secrets").exists());
        // A second read still finds the serial, so the record was moved to the new store and not
        // just read once.
        assertEquals("210987654321", helper.retrieveSecrets().getSerialNumber());
    }
}
