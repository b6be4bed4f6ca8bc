/*
 * Keeps a Secrets object in app-private storage as XStream XML, encrypted with TokenCrypto under a
 * key made from the telephony device ID and the Android ID. saveSecrets writes the "data" file.
 * retrieveSecrets reads it, and if that throws an IOException it reads the older Java-serialized
 * "secrets" file, rewrites it in the new format and deletes it.
 */
package token.core.helper;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.StringWriter;

import token.core.Secrets;
import token.core.TokenCrypto;
import token.registration.core.RegistrationDataManager;

@Singleton
public class SecretsHelperImpl implements SecretsHelper {
	private static final String FILENAME = "data";
	private static final String FILENAME_SECRETS = "secrets";
	private static final XStream XSTREAM = new XStream(new DomDriver());
	@Inject
	private static Provider<Context> contextProvider;

	static {
		// The alias maps the root element "secrets" to Secrets, so writing and reading must both
		// use this one XStream instance.
		XSTREAM.alias("secrets", Secrets.class);
	}

	/**
	 * The instance fields read the static contextProvider, so Guice must inject it before the
	 * first instance is built.
	 */
	private Context context = contextProvider.get();
	private TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	private String deviceId = telephonyManager.getDeviceId() == null ? "000000000000000" : telephonyManager
			.getDeviceId();
	private String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null ? "0000000000000000"
			: Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	/**
	 * Saving and loading must build the key the same way. If either ID changes after a save,
	 * decryption of that file fails.
	 */
	private String key = deviceId + androidId;

	public void saveSecrets(Secrets secrets) throws IOException {
		FileOutputStream fos = null;

		try {
			fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);

			final StringWriter sw = new StringWriter();
			XSTREAM.marshal(secrets, new CompactWriter(sw));
			final String data = sw.toString();
			try {
				// Encryption errors are rethrown as IOException, so callers handle only one
				// failure type.
				fos.write(TokenCrypto.encrypt(key, data).getBytes());
			} catch (Exception e) {
				Log.v(SecretsHelperImpl.class.getSimpleName(), e.getMessage(), e);
				throw new IOException(e.getMessage(), e);
			}

		} finally {
			if (fos != null) {
				fos.close();
			}

		}
	}

	public Secrets retrieveSecrets() throws IOException {
		FileInputStream fis;
		Secrets secrets;

		try {
			fis = context.openFileInput(FILENAME);
			secrets = loadSecrets(fis);
		} catch (IOException e) {
			// fall back to the legacy serialized file and migrate it
			fis = context.openFileInput(FILENAME_SECRETS);
			secrets = loadLegacySecrets(fis);
			// The new file is saved before the legacy file is deleted. If the save throws, the
			// legacy file stays and the migration runs again on the next call.
			saveSecrets(secrets);
			context.deleteFile(FILENAME_SECRETS);
		}

		return secrets;
	}

	public void deleteSecrets() {
		context.deleteFile(FILENAME);
	}

	private Secrets loadSecrets(FileInputStream fis) throws IOException {
		Reader in = null;

		try {
			final StringBuffer buffer = new StringBuffer();
			final InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char) ch);
			}

			try {
				// If decryption or parsing fails, the same text is parsed as plain XML.
				return (Secrets) XSTREAM.fromXML(TokenCrypto.decrypt(key, buffer.toString()));
			} catch (Exception e) {
				Log.v(SecretsHelperImpl.class.getSimpleName(), e.getMessage(), e);
				return (Secrets) XSTREAM.fromXML(buffer.toString());
			}

		} finally {
			if (fis != null) {
				fis.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	private Secrets loadLegacySecrets(FileInputStream fis) throws IOException {
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(fis);
			final RegistrationDataManager.Secrets aux = (RegistrationDataManager.Secrets) input.readObject();
			final Secrets data = new Secrets();
			data.setSecrets(aux.getEncryptedSecret());
			data.setSerialNumber(aux.getSerialNumber());

			return data;
		} catch (ClassNotFoundException e) {
			// This is unchecked, so the IOException fallback in retrieveSecrets does not catch it.
			throw new RuntimeException(e);
		} finally {
			if (fis != null)
				fis.close();
			if (input != null)
				input.close();
		}
	}
}
