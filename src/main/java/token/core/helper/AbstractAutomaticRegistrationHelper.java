package token.core.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import otputils.sdk.cr.token.CWTOTPRL;

import token.core.exception.RegistrationException;

/**
 * Drives registration as page requests in a fixed order: mode, credentials, secrets, confirmation.
 * Subclasses decide which error responses become which exceptions.
 */
public abstract class AbstractAutomaticRegistrationHelper extends RegistrationHelperImpl implements AutomaticRegistrationHelper {

	private final static String VERIFY_REGISTRATION_MODE_PAGE = "0";
	private final static String VERIFY_CREDENTIALS_PAGE = "1";
	private final static String CREATE_SECRETS_PAGE = "2";
	private final static String CONFIRM_REGISTRATION_PAGE = "3";
	/**
	 * Compared against the whole response body with equals, so a response with any other text
	 * around it is not treated as a repeat.
	 */
	private final static String REPEAT_REGISTRATION = "REPEAT!";
	
	private final ServerConnectivityHelper serverConnectivityHelper;
	private String registrationUrl;
	
	public AbstractAutomaticRegistrationHelper(final CWTOTPRL theCWTOTPRL,
									   final ServerConnectivityHelper serverConnectivityHelper,
									   final String registrationUrl,
									   final long applicationStartTime,
									   final boolean is128bits) {
		super(theCWTOTPRL, applicationStartTime, is128bits);
		this.serverConnectivityHelper = serverConnectivityHelper;
		this.registrationUrl = registrationUrl;
	}

	@Override
	public String verifyRegistrationMode() throws RegistrationException {
		String address = getRegistrationPageUrl(VERIFY_REGISTRATION_MODE_PAGE);
		// Seconds since the epoch, e.g. 1700000000123 ms gives "1700000000".
		final String ts = Long.toString(System.currentTimeMillis() / 1000);

		// Send the (web) request to server; sends the GMT time as a parameter
		String serverResponse = serverConnectivityHelper.processConnection(address, Collections.singletonMap("GMT", ts));
		// Validation runs before parsing, so a server error surfaces as its mapped exception
		// rather than as a missing "RegMode".
		validateRegModeResponse(serverResponse);

		String serverRegistrationResult = getParamValue(serverResponse, "RegMode");
		if (serverRegistrationResult == null) {
			throw new RegistrationException("\"RegMode\" not found in server response.", RegistrationException.ERROR_FAIL_TO_CONNECT);
		}
		
		try {
			// Parsing and reformatting normalises the value, e.g. "02" gives "2". Non-numeric text
			// becomes ERROR_FAIL_TO_CONNECT.
			int registrationMode = Integer.parseInt(serverRegistrationResult);
			return String.valueOf(registrationMode);		
		}
		catch (NumberFormatException nfe) {
			throw new RegistrationException(RegistrationException.ERROR_FAIL_TO_CONNECT, nfe);
		}
	}

	@Override
	public Map<String, String> verifyCredentials(final int registrationMode,
												 final String numericCode) throws RegistrationException {
		// numericCode must be non-null and is trimmed. The user name and password in the other
		// overload are sent unchanged.
		Map<String, String> request = Collections.singletonMap("NumericID", numericCode.trim());
		return _verifyCredentials(registrationMode, request);
	}

	@Override
	public Map<String, String> verifyCredentials(final int registrationMode,
			final String username, final String password) throws RegistrationException {
		Map<String, String> request = new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			{
				put("UserName", username);
				put("Password", password);
			}
		};
		return _verifyCredentials(registrationMode, request);
	}

	/*
	 * Creates the registration code and the encrypted secrets, sends the registration code to the server
	 * and verifies the activation code returned by it
	 */
	@Override
	public String createSecrets(final String pin, final String bioPin, final String initCode, final String sessionNumber) throws RegistrationException {
		Map<String, String> regCodeAndSecrets = createRegistrationCode(pin, bioPin, initCode);
		
		final String registrationCode =	regCodeAndSecrets.get("REGISTRATION_CODE");
		final String encryptedSecrets = regCodeAndSecrets.get("ENCRYPTED_SECRETS");
		
		String address = getRegistrationPageUrl(CREATE_SECRETS_PAGE);
		String serverResponse = serverConnectivityHelper.processConnection(address, new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			{
				put("RegNb", registrationCode);
				put("SessionNum", sessionNumber);
			}
		});
		// The validator throws only when both LEVEL and error are present, so a bare "REPEAT!"
		// body gets past it and is caught by the check below.
		validateCreateSecretsResponse(serverResponse);
		
		// Instructs the token's user to repeat registration 
		if (serverResponse.equals(REPEAT_REGISTRATION)) {
			throw new RegistrationException(RegistrationException.REPEAT_REGISTRATION);
		}

		String activationCode = getParamValue(serverResponse, "ActivNb");
		verifyActivationCode(activationCode, pin, encryptedSecrets);
		
		// The secrets are returned only after verifyActivationCode has accepted the server's
		// activation code.
		return encryptedSecrets;
	}
	
	@Override
	public void confirmRegistration(
			final String otp,
			final String sessionNumber,
			final CredentialsMode credentialsMode,
			final String credentials) throws RegistrationException {

		String address = getRegistrationPageUrl(CONFIRM_REGISTRATION_PAGE);
		String serverResponse;
		
		// A null mode throws NullPointerException at the switch. The default branch is reached
		// only by a constant added to CredentialsMode later.
		switch (credentialsMode) {
			case NUMERIC_CODE: {
				serverResponse = serverConnectivityHelper.processConnection(address, new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{
						put("OTP", otp);
						put("SessionNum", sessionNumber);
						put("NumericID", credentials);
					}
				});
				break;
			}
			
			// Only the user name is sent at confirmation, never the password.
			case USER_PASSWORD: {
				serverResponse = serverConnectivityHelper.processConnection(address, new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{
						put("OTP", otp);
						put("SessionNum", sessionNumber);
						put("UserName", credentials);
					}
				});			
				break;
			}
			
			default:
				throw new RegistrationException(RegistrationException.ERROR_INVALID_CREDENTIALS_MODE);
		}
		
		validateConfirmRegistrationResponse(serverResponse);
		
		// Instructs the token's user to repeat registration 
		if (serverResponse.equals(REPEAT_REGISTRATION)) {
			   throw new RegistrationException(RegistrationException.REPEAT_REGISTRATION);
		}
	}
	
	@Override
	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}

	@Override
	public String getRegistrationUrl() {
		return registrationUrl;
	}

	/*
	 * Retrieves a parameter value from the server response
	 * 
	 * Params:
	 * 		serverResponse: A String with the server response e.g. SessionNum=12323
	 * 		paramName: A String with the parameter's name e.g. SessionNum
	 * 
	 * Returns:
	 * 		A String with the parameter's value. e.g. 12323. If requested parameter is not found, returns null.
	 */
	protected String getParamValue(final String serverResponse, final String paramName) {
		String searchFor = paramName + "=";
		// This is a plain substring search for the first "name=", so a longer name ending in
		// paramName also matches, e.g. "Num" matches inside "SessionNum=".
		int offset = serverResponse.indexOf(searchFor);
		
		String paramValue;
		if (offset == -1) {
			paramValue = null;
		}
		else {
			// A present but empty value yields "", not null.
			int start = offset + searchFor.length();
			int end = serverResponse.indexOf('&', start);
			if (end == -1) {
				// Requested param is the last one
				paramValue = serverResponse.substring(start).trim();
			}
			else {
				// Requested param is in the middle
				paramValue = serverResponse.substring(start, end).trim();
			}
		}
		
		return paramValue;
	}
	

	/**
	 * Implementations throw to reject a response; returning normally means the response is
	 * accepted.
	 */
	protected abstract void validateCredentialsResponse(final String serverResponse) throws RegistrationException;
	protected abstract void validateCreateSecretsResponse(final String serverResponse) throws RegistrationException;
	protected abstract void validateConfirmRegistrationResponse(final String serverResponse) throws RegistrationException;
	protected abstract void validateRegModeResponse(final String serverResponse) throws RegistrationException;

	
	private Map<String, String> _verifyCredentials(final int registrationMode, final Map<String, String> userCredentials) throws RegistrationException {
		Map<String, String> result = new HashMap<String, String>();
		
		String address = getRegistrationPageUrl(VERIFY_CREDENTIALS_PAGE);
		final String serverResponse = serverConnectivityHelper.processConnection(address, userCredentials);
		validateCredentialsResponse(serverResponse);
		
		// The session number is required before the mode check, so an out-of-band request still
		// fails here if "SessionNum" is missing.
		String sessionNumber = getParamValue(serverResponse, "SessionNum");
		if (sessionNumber == null) {
			throw new RegistrationException("\"SessionNum\" not found in server response.", RegistrationException.ERROR_FAIL_TO_CONNECT);
		}
		result.put(SESSION_NUMBER, sessionNumber);

		if (registrationMode == OUT_OF_BAND_MODE) {
			// Registration in out-of-band mode is not supported here
			throw new RegistrationException(RegistrationException.ERROR_OUT_OF_BAND_MODE_CODE);
		}

		// Recover init code from server response and verify it
		String initCode = getParamValue(serverResponse, "InitCode");
		if (initCode == null) {
			throw new RegistrationException("\"InitCode\" not found in server response.", RegistrationException.ERROR_FAIL_TO_CONNECT);
		}

		// At least 18 characters are required, and only the first 18 are verified. For
		// "123456789012345678" the parts are 123456, 789012 and 345678, and the serial number is
		// "123456789012". Longer codes are stored whole under INIT_CODE.
		if (initCode.length() < 18) {
			throw new RegistrationException("Invalid \"InitCode\" in server response.", RegistrationException.ERROR_FAIL_TO_CONNECT);
		}
		verifyInitCode(initCode.substring(0, 6), initCode.substring(6, 12), initCode.substring(12, 18));
		result.put(INIT_CODE, initCode);
		result.put("SERIAL_NUMBER", initCode.substring(0, 12));
		
		// Callers receive a read-only map.
		return Collections.unmodifiableMap(result);
	}

	/*
	 * Verifies the init code sent by the authenticator server. The theCWTOTPRL checks if the init code is valid.
	 * An exception is thrown in case the init code was not accepted.
	 *  
	 * Params:
	 * 		initCode1, initCode2, initCode3: The three 6-char parts of the init code sent by the server
	 */
	private void verifyInitCode(final String initCode1, final String initCode2, final String initCode3) throws RegistrationException {
		boolean isValid;
		
		// A thrown exception and a false result both become ERROR_INVALID_INIT_CODE, and the
		// original cause is not kept.
		try {
			isValid = theCWTOTPRL.verifyInitCode(initCode1, initCode2, initCode3);
		}
		catch (Exception e) {
			// Unexpected error while verifying init code
			throw new RegistrationException(RegistrationException.ERROR_INVALID_INIT_CODE);
		}

		if (! isValid) {
			// Init code was not accepted
			throw new RegistrationException(RegistrationException.ERROR_INVALID_INIT_CODE);
		}
	}

	/*
	 * Builds the url for the web page the app should connect to
	 * 
	 * Params:
	 * 		Page: A String with the page number to build the url
	 * 
	 * Returns:
	 * 		A String with the url to the web page
	 */
	private String getRegistrationPageUrl(final String page) {
		// The base is used as stored, so page "2" gives base + "/page2.asp", and a base ending in
		// "/" gives a double slash.
		return registrationUrl + "/page" + page + ".asp";
	}
}
