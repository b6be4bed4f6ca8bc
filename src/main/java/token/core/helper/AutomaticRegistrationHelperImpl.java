/*
 * Supplies the server-response checks for each step of automatic registration. Every check reads
 * the LEVEL and error parameters from the response. When both are present the response counts as
 * an error and always throws a RegistrationException. That exception carries an int code chosen
 * from the level, the error text with its "digits:" prefix removed, and that prefix as the server
 * code. Level 3 means something different at each step: wrong date/time for the mode check,
 * already registered for credentials, and unknown for creating secrets.
 */
package token.core.helper;

import otputils.sdk.cr.token.CWTOTPRL;

import token.core.exception.RegistrationException;

public class AutomaticRegistrationHelperImpl extends AbstractAutomaticRegistrationHelper {

	public AutomaticRegistrationHelperImpl(final CWTOTPRL theCWTOTPRL,
			final ServerConnectivityHelper serverConnectivityHelper,
			final String registrationUrl,
			final long applicationStartTime,
			final boolean is128bits) {
		super(theCWTOTPRL, serverConnectivityHelper, registrationUrl, applicationStartTime, is128bits);
	}

	@Override
	protected void validateRegModeResponse(String serverResponse)
			throws RegistrationException {
		String errLevelStr = getParamValue(serverResponse,"LEVEL");
		String errMsgStr = getParamValue(serverResponse,"error");
		
		// If either parameter is missing, the response is accepted and the caller goes on to parse
		// its fields.
		if ((errLevelStr != null) && (errMsgStr != null)) {
					
			if (errLevelStr.equals("3"))
				throw new RegistrationException(getRegistrationErrorMsg(errMsgStr), 
												RegistrationException.ERROR_WRONG_DATE_TIME,
												getRegistrationErrorCode(errMsgStr));
			
			validateResponse(errLevelStr, errMsgStr);
		}		
	}

	@Override
	protected void validateCredentialsResponse(String serverResponse)
			throws RegistrationException {
		String errLevelStr = getParamValue(serverResponse,"LEVEL");
		String errMsgStr = getParamValue(serverResponse,"error");
		
		if ((errLevelStr != null) && (errMsgStr != null)) {
					
			if (errLevelStr.equals("3")) {
				throw new RegistrationException(getRegistrationErrorMsg(errMsgStr), 
												RegistrationException.ERROR_USER_ALREADY_REGISTERED,
												getRegistrationErrorCode(errMsgStr));
			}
			
			validateResponse(errLevelStr, errMsgStr);
		}		
	}

	@Override
	protected void validateCreateSecretsResponse(String serverResponse)
			throws RegistrationException {
		String errLevelStr = getParamValue(serverResponse,"LEVEL");
		String errMsgStr = getParamValue(serverResponse,"error");
		
		if ((errLevelStr != null) && (errMsgStr != null)) {
					
			if (errLevelStr.equals("3")) {
				throw new RegistrationException(getRegistrationErrorMsg(errMsgStr), 
												RegistrationException.ERROR_UNKNOWN,
												getRegistrationErrorCode(errMsgStr));
			}
			
			validateResponse(errLevelStr, errMsgStr);
		}			
	}

	@Override
	protected void validateConfirmRegistrationResponse(String serverResponse)
			throws RegistrationException {
		String errLevelStr = getParamValue(serverResponse,"LEVEL");
		String errMsgStr = getParamValue(serverResponse,"error");
		
		if ((errLevelStr != null) && (errMsgStr != null)) {
					
			// This step has no level-3 case, so level 3 here ends as ERROR_UNKNOWN in
			// validateResponse.
			validateResponse(errLevelStr, errMsgStr);
		}			
	}

	/**
	 * Always throws. Level 5 gives REPEAT_REGISTRATION, 4 gives UNKNOWN, 2 gives
	 * AUTOMATIC_REGISTRATION_FAILED and 1 gives INVALID_CREDENTIALS. Any other level, including 3
	 * and non-numeric text, gives UNKNOWN.
	 */
	private void validateResponse(final String errLevelStr, final String errMsgStr) throws RegistrationException {
		if (errLevelStr.equals("5"))
			throw new RegistrationException(getRegistrationErrorMsg(errMsgStr), 
											RegistrationException.REPEAT_REGISTRATION,
											getRegistrationErrorCode(errMsgStr));
		
		if (errLevelStr.compareTo("4") == 0)
			throw new RegistrationException(getRegistrationErrorMsg(errMsgStr),
											RegistrationException.ERROR_UNKNOWN,
											getRegistrationErrorCode(errMsgStr));

		if (errLevelStr.compareTo("2") == 0)
			throw new RegistrationException(getRegistrationErrorMsg(errMsgStr),
											RegistrationException.ERROR_AUTOMATIC_REGISTRATION_FAILED,
											getRegistrationErrorCode(errMsgStr));

		if (errLevelStr.compareTo("1") == 0)
			throw new RegistrationException(getRegistrationErrorMsg(errMsgStr), 
											RegistrationException.ERROR_INVALID_CREDENTIALS,
											getRegistrationErrorCode(errMsgStr));

		throw new RegistrationException(getRegistrationErrorMsg(errMsgStr), 
										RegistrationException.ERROR_UNKNOWN,
										getRegistrationErrorCode(errMsgStr));
	}

	/**
	 * Drops everything from the first colon onward, so "42:Bad code" yields "42". Text with no
	 * colon is returned whole.
	 */
	private String getRegistrationErrorCode(final String errMsgStr) {
		return errMsgStr.replaceAll(":.*", "");
	}
	
	/**
	 * Removes every run of digits followed by a colon, so "42:Bad code" yields "Bad code". Such
	 * runs later in the text are removed too.
	 */
	private String getRegistrationErrorMsg(String errMsgStr) {
		return errMsgStr.replaceAll("[0-9]+:", "");
	}
}
