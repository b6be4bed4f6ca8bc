package token.core.helper;

import java.util.Map;

import token.core.exception.RegistrationException;

/*
 * This class is responsible for providing support for Manual Registration.
 */
public interface ManualRegistrationHelper extends RegistrationHelper {

	/**
	 * Same key text as AutomaticRegistrationHelper.INIT_CODE.
	 */
	public static final String INIT_CODE =  "INIT_CODE";

	/*
	 * Verifies the init code used to assign the secrets.  
	 * 
	 * Params: 
	 * 		initCode - A String with the init code to be verified (surrounding whitespace is ignored)
	 * 
	 * Returns:
	 *  	A String with the serial number. If verification fails, an exception is launched.
	 */
	public String verifyInitCode(String initCode) throws RegistrationException;

	/*
	 * Formats the user registration code as dash-separated blocks.
	 * 
	 * Params: 
	 * 		registrationCode - A String with the registration code (no separators)
	 * 
	 * Returns:
	 * 		A String with the formatted registration code 
	 */	
	public String formatRegistrationCode(String registrationCode);
	
	/*
	 * Creates the secrets using: pin, bioPin and init code.
	 * 
	 * Params: 
	 * 		String pin
	 * 		String bioPin
	 * 		String initCode
	 * 		
	 * 		Return:
	 * 			Map with the registration code and the encrypted secrets in the keys REGISTRATION_CODE and ENCRYPTED_SECRETS respectively.
	 */
	public Map<String, String> createRegistrationCode(final String pin, final String bioPin, final String initCode) throws RegistrationException;
	
	/**
	 * The automatic flow calls this with the server's "ActivNb" value and returns the secrets only
	 * if it does not throw.
	 */
	public void verifyActivationCode(final String activationCode, final String pin, final String encryptedSecrets) throws RegistrationException;
	
}
