package token.core.helper;

import java.util.Map;

import token.core.exception.RegistrationException;

/*
 * This class is responsible for providing support for Automatic Registration (Early Association and Automatic Association) 
 */
public interface AutomaticRegistrationHelper extends RegistrationHelper {

	/**
	 * Compared with the registrationMode int passed to verifyCredentials.
	 * AbstractAutomaticRegistrationHelper rejects only OUT_OF_BAND_MODE.
	 */
	public static final int OUT_OF_BAND_MODE = 1;
	public static final int EARLY_ASSOCIATION_MODE = 2;
	public static final int AUTO_ASSOCIATION_MODE = 3;

	/**
	 * These are keys of the verifyCredentials result map. The serial number is stored under the
	 * literal key "SERIAL_NUMBER".
	 */
	public static final String INIT_CODE = "INIT_CODE";
	public static final String SESSION_NUMBER = "SESSION_NUMBER";
	
	/*
	 * Verifies the registration mode. Does the necessary operations to determine the adequate registration mode.
	 * 
	 * Returns:
	 * 		A String with the registration mode.
	 */
	public String verifyRegistrationMode() throws RegistrationException;

	/*
	 * Verifies the credentials (numeric code, or user name and password). Does the necessary operations to retrieve the init code.
	 * 
	 * Params: 
	 * 		registrationMode: An int with the registration mode (out-of-band, early or auto)
	 * 		numericCode: A String with the user's numeric code
	 * 
	 * Returns:
	 * 		Map with the session number, init code (for future verification) and serial number in the keys 
	 * 			SESSION_NUMBER, INIT_CODE and SERIAL_NUMBER respectively.
	 */
	public Map<String, String> verifyCredentials(final int registrationMode,
												 final String numericCode) throws RegistrationException;

	/**
	 * Same result as the numeric overload, but sends UserName and Password instead of NumericID.
	 */
	public Map<String, String> verifyCredentials(final int registrationMode,
			 final String username, final String password) throws RegistrationException;
	
	/*
	 * Creates the secrets using:
	 * 
	 * 		Params: 
	 * 			pin: A String with the pin code
	 * 			bioPin: A String with the biopin code
	 * 			initCode: A String with the init code
	 * 			sessionNumber: A String with the session number
	 * 		
	 * 		Return:
	 *      	A String with the encrypted secrets necessary to deliver a signature/token code
	 */
	public String createSecrets(final String pin, final String bioPin, final String initCode, final String sessionNumber) throws RegistrationException;
	
	/**
	 * credentials is the numeric code or the user name, chosen by credentialsMode.
	 */
	public void confirmRegistration(final String otp, final String sessionNumber, final CredentialsMode credentialsMode, final String credentials) throws RegistrationException;

	public void setRegistrationUrl(final String registrationUrl);
	public String getRegistrationUrl();
}
