/*
 * Checks the token.cidway SecretsHelper taken from the RoboGuice injector against the app's
 * private files. Secrets saved to the file data must not show the serial or the secret in plain
 * text, must read back intact, and must be gone after deletion. Two further tests write older
 * layouts by hand: a Java-serialized record in the file secrets, and an XStream XML record
 * encrypted under a device-derived key in data. Each test checks that reading migrates the record
 * and that a second read still works.
 */
package token.cidway.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.thoughtworks.xstream.XStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;
import token.TestHost;
import token.cidway.Secrets;
import token.cidway.TokenCrypto;
import token.registration.core.RegistrationDataManager;

@RunWith(RobolectricTestRunner.class)
public class SecretsHelperImplTest {

    private static final byte[] SECRET = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private Context context;
    private SecretsHelper helper;

    @Before
    public void setUp() {
        context = TestHost.context();
        helper = RoboGuice.getInjector(context).getInstance(SecretsHelper.class);
    }

    @Test
    public void secretsAreSavedEncryptedReadBackAndDeleted() throws IOException {
        Secrets secrets = new Secrets();
        secrets.setSecrets(SECRET.clone());
        secrets.setSerialNumber("123456789012");
        helper.saveSecrets(secrets);
        // The file is read as ISO-8859-1 so every byte maps to one character, and contains would
        // find the serial or the secret if either were stored unencrypted.
        String stored = new String(Files.readAllBytes(context.getFileStreamPath("data").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored, stored.contains("123456789012") || stored.contains("0123456789abcdef"));

        Secrets read = helper.retrieveSecrets();
        assertArrayEquals(SECRET, read.getSecrets());
        assertEquals("123456789012", read.getSerialNumber());

        helper.deleteSecrets();
        try {
            // After deleteSecrets a read must throw FileNotFoundException; any other outcome fails
            // the test.
            helper.retrieveSecrets();
            fail("secrets read after deletion");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void theSerializedRecordOfAnOlderVersionMigrates() throws IOException {
        // The older record is written with Java serialization into a separate file named secrets,
        // holding the secret as a String.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("secrets", Context.MODE_PRIVATE));
        out.writeObject(new RegistrationDataManager.Secrets("old-secret", "210987654321"));
        out.close();

        Secrets read = helper.retrieveSecrets();
        assertArrayEquals("old-secret".getBytes(StandardCharsets.UTF_8), read.getSecrets());
        assertEquals("210987654321", read.getSerialNumber());
        // Migration removes the old file, so the second read can only succeed from the migrated
        // storage.
        assertFalse(context.getFileStreamPath("secrets").exists());
        assertEquals("210987654321", helper.retrieveSecrets().getSerialNumber());
    }

    @Test
    public void theXmlLayoutOfVersionZeroMigrates() throws Exception {
        Secrets.XmlSecrets old = new Secrets.XmlSecrets();
        old.setSecrets("xml-secret");
        old.setSerialNumber("111122223333");
        XStream xstream = new XStream();
        // The alias makes the root element of the XML be named secrets.
        xstream.alias("secrets", Secrets.XmlSecrets.class);
        OutputStream out = context.openFileOutput("data", Context.MODE_PRIVATE);
        // The XML is encrypted with TokenCrypto under deviceKey() and written to data, the same
        // file name the current helper uses.
        out.write(TokenCrypto.encryptBytes(deviceKey(), xstream.toXML(old).getBytes(StandardCharsets.UTF_8)));
        out.close();

        Secrets read = helper.retrieveSecrets();
        assertArrayEquals("xml-secret".getBytes(StandardCharsets.UTF_8), read.getSecrets());
        assertEquals("111122223333", read.getSerialNumber());
        // After migration the preferences record versionCode 1; 0 is only the default when the key
        // is absent.
        assertEquals(1, context.getSharedPreferences("token.cidway.preferences", Context.MODE_PRIVATE).getInt("versionCode", 0));
        assertEquals("111122223333", helper.retrieveSecrets().getSerialNumber());
    }

    /** The key an older version wrote the file under: the device id and the Android id. */
    @SuppressWarnings("deprecation")
    private byte[] deviceKey() {
        String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Missing ids fall back to fixed zero strings of 15 and 16 characters. The two parts are
        // joined and encoded with getBytes() without a charset, which uses the platform default.
        return ((deviceId == null ? "000000000000000" : deviceId) + (androidId == null ? "0000000000000000" : androidId)).getBytes();
    }
}
