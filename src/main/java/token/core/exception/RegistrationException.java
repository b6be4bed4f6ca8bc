/*
 * Registration failure carrying two codes: an int code from the constants below and an optional
 * string code sent by the server. When the string code is set and a matching
 * "registration_error_<code>" resource exists, ErrorCodeMessageMap prefers it over the int-code
 * table.
 */
package token.core.exception;

public class RegistrationException extends TokenException {

	private static final long serialVersionUID = 1L;

	public static final int ERROR_FAIL_TO_CONNECT = 1;
	public static final int ERROR_INVALID_INIT_CODE = 2;
	/**
	 * Codes 4, 5 and 7 have no message in ErrorCodeMessageMap's table. They display a server-code
	 * resource, the detail message, or the generic error.
	 */
	public static final int ERROR_OUT_OF_BAND_MODE_CODE = 4;
	public static final int REPEAT_REGISTRATION = 5;
	public static final int ERROR_INVALID_ACTIVATION_CODE = 6;
	public static final int ERROR_INVALID_CREDENTIALS_MODE = 7;
	public static final int ERROR_INVALID_CREDENTIALS = 8;
	public static final int ERROR_WRONG_DATE_TIME = 9;
	public static final int ERROR_USER_ALREADY_REGISTERED = 10;
	public static final int ERROR_UNKNOWN = 11;
	public static final int ERROR_REGISTRATION_TIMEOUT = 12;
	public static final int ERROR_AUTOMATIC_REGISTRATION_FAILED = 13;
	
	/**
	 * This stays null unless it is set by the three-argument constructor or the setter.
	 */
	private String registrationErrorCode;
	
	public RegistrationException() {
		super();
	}

	public RegistrationException(String detailMessage) {
		super(detailMessage);
	}

	public RegistrationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RegistrationException(Throwable throwable) {
		super(throwable);
	}

	public RegistrationException(String detailMessage, int errorCode) {
		super(detailMessage, errorCode);
	}
	
	/**
	 * AutomaticRegistrationHelperImpl uses this form, passing the numeric prefix of the server's
	 * error text as regErrorCode.
	 */
	public RegistrationException(String detailMessage, int errorCode, String regErrorCode) {
        super(detailMessage, errorCode);
        registrationErrorCode = regErrorCode;
    }
	
	public RegistrationException(int errorCode) {
		super(errorCode);
	}
	
	public RegistrationException(int errorCode, Throwable throwable) {
		super(errorCode, throwable);
	}

	public String getRegistrationErrorCode() {
		return registrationErrorCode;
	}

	public void setRegistrationErrorCode(String registrationErrorCode) {
		this.registrationErrorCode = registrationErrorCode;
	}
}
