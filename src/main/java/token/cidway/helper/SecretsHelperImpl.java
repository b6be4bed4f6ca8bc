/*
 * Keeps Secrets in the app-private file "data", encrypted through TokenCrypto with a key built
 * from the telephony device id and the Android id. A shared-preferences versionCode records the
 * file format. retrieveSecrets reads "data", and on IOException it falls back to the serialized
 * legacy file "secrets", saves its contents in the current format and deletes the legacy file.
 * loadSecrets decodes by versionCode: 0 means encrypted XML, which is converted and rewritten, and
 * any other value means a Secrets byte array.
 */
package token.cidway.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import token.cidway.Secrets;
import token.cidway.TokenCrypto;
import token.registration.core.RegistrationDataManager;

/**
 * The implementation of the SecretsHelper.
 */
@Singleton
public class SecretsHelperImpl implements SecretsHelper {
	/**
	 * The field is static, so injection must run before any instance is built, because the
	 * constructor calls get() on it.
	 */
	@Inject
    private static Provider<Context> contextProvider;    
	
	private static final String SHARE_PREFERENCES_FILE = "token.cidway.preferences";
	private static final String FILENAME = "data";
	private static final String FILENAME_SECRETS = "secrets";
	private static final int CURRENT_VERSION = 1;
		
	private Context context;
	
	private TelephonyManager telephonyManager;
	private String deviceId;
	private String androidId;
	
	private String key;

	public SecretsHelperImpl() {
		this.context = contextProvider.get();
		
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		this.deviceId = 
			telephonyManager.getDeviceId() == null ? "000000000000000" : telephonyManager.getDeviceId();
		this.androidId = 
			Settings.Secure.getString(context.getContentResolver(),
	                		Settings.Secure.ANDROID_ID) == null ? "0000000000000000" : Settings.Secure.getString(context.getContentResolver(),
	                		Settings.Secure.ANDROID_ID);
		
		// The same key string, turned into bytes with the platform default charset, is used for
		// both encryption and decryption.
		this.key = deviceId + androidId;
	}

	/**
	 * {@inheritDoc}
	 */
    public void saveSecrets(Secrets secrets) throws IOException {
    	SharedPreferences sharedPreferences = 
    		context.getSharedPreferences(SHARE_PREFERENCES_FILE, Context.MODE_PRIVATE);
    	FileOutputStream fos = null;
    	// CURRENT_VERSION is stored before the encrypted bytes are written, so from then on
    	// loadSecrets decodes the file as a Secrets byte array.
    	int versionCode = sharedPreferences.getInt("versionCode", 0);
    	
    	try {
    		fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
    		byte[] data = Secrets.toByteArray(secrets);
    		
    		if(versionCode != CURRENT_VERSION) {
    			sharedPreferences.edit().putInt("versionCode", CURRENT_VERSION).commit();
    		}
    		
    		try {
    			fos.write(TokenCrypto.encryptBytes(key.getBytes(), data));
    		} catch(Exception e) {
    			// Encryption failures surface as RuntimeException, not IOException; the finally
    			// block still closes the stream.
    			throw new RuntimeException(e);
    		}
		} finally{
			if(fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
    public Secrets retrieveSecrets() throws IOException {
    	FileInputStream fis;
    	Secrets secrets;
    	try {
    		fis = context.openFileInput(FILENAME);
    		secrets = loadSecrets(fis);
    	} catch (IOException e) {
    		fis = context.openFileInput(FILENAME_SECRETS);
    		secrets = loadLegacySecrets(fis);
    		
    		// Saving first writes the current format and sets versionCode, so the next call reads
    		// "data". The legacy file is deleted only after that save returns.
    		saveSecrets(secrets);
    		context.deleteFile(FILENAME_SECRETS);
    	}
    	
    	return secrets;
    }
    
    /**
     * {@inheritDoc}
     */
    public void deleteSecrets() {
    	// Only "data" is removed; the versionCode preference and any legacy file stay as they are.
    	context.deleteFile(FILENAME);
    }
        
    private Secrets loadSecrets(FileInputStream fis) throws IOException {
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream(); 
    	int nRead; 
		byte[] data = new byte[4096]; 
		int versionCode = context.getSharedPreferences(SHARE_PREFERENCES_FILE, Context.MODE_PRIVATE).getInt("versionCode", 0);
		
		// The whole file is buffered in memory in 4096-byte chunks before decryption.
		while ((nRead = fis.read(data, 0, data.length)) != -1) {     
			buffer.write(data, 0, nRead); 
		}
		buffer.flush();
		fis.close();
		
		try {
			Secrets secrets = new Secrets();
			switch(versionCode) {
				// Version 0 holds encrypted XML whose root element is "secrets". It is decoded
				// with the platform default charset, and the secrets string is stored as UTF-8
				// bytes. saveSecrets then rewrites the file in the current format.
				case 0: 
					Secrets.XmlSecrets xmlSecrets = 
						(Secrets.XmlSecrets)this.getXStream(Secrets.XmlSecrets.class).
							fromXML(
								new String(
									TokenCrypto.decryptBytes(
										key.getBytes(), buffer.toByteArray())));

					secrets.setSecrets(xmlSecrets.getSecrets().getBytes("UTF-8"));
					secrets.setSerialNumber(xmlSecrets.getSerialNumber());
					this.saveSecrets(secrets);
					break;
				default: 
					secrets = 
						Secrets.fromByteArray(
							TokenCrypto.decryptBytes(key.getBytes(), buffer.toByteArray()));
			}
			
			return secrets;
		} catch(Exception e) {
			// Decoding failures become RuntimeException, so they bypass the legacy fallback in
			// retrieveSecrets, which catches only IOException.
			throw new RuntimeException(e);
		} 
	}
    
    private Secrets loadLegacySecrets(FileInputStream fis) throws IOException {
    	ObjectInputStream ois = null;
    	try{
	    	Secrets result = new Secrets();
	    	RegistrationDataManager.Secrets aux = null;
	    	
	    	try {
		    	ois = new ObjectInputStream(fis);
		    	// The legacy file holds a Java-serialized RegistrationDataManager.Secrets; an
		    	// unknown class becomes RuntimeException.
		    	aux = (RegistrationDataManager.Secrets) ois.readObject();
		    	
		    	result.setSecrets(aux.getEncryptedSecret().getBytes("UTF-8"));
		    	result.setSerialNumber(aux.getSerialNumber());
			} catch(ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
	    	
	    	return result;
    	}finally{
    		if(fis != null) {
    			fis.close();
    		}
    		if(ois != null) {
    			ois.close();
    		} 
    	}
    }
    
    private XStream getXStream(Class<?> clazz) {
		XStream xstream = new XStream();
		// The alias maps the XML root element "secrets" to the given class.
		xstream.alias("secrets", clazz);
		return xstream;
    }
}
