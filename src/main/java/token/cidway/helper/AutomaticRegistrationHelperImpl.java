/*
 * Supplies the four response checks used by the automatic registration steps. Each check reads the
 * LEVEL and error parameters and throws only when both are present, choosing the exception code by
 * LEVEL. Level 3 has a step-specific meaning in three of the checks, and all other levels go
 * through validateResponse. The error text is split into a code and a message; for example,
 * "12:Bad user" becomes code "12" and message "Bad user".
 */
package token.cidway.helper;

import otputils.sdk.cr.token.CWTOTPRL;

import token.core.exception.RegistrationException;
import token.core.helper.ServerConnectivityHelper;

public class AutomaticRegistrationHelperImpl extends AbstractAutomaticRegistrationHelper {

    public AutomaticRegistrationHelperImpl(CWTOTPRL theCWTOTPRL,
                                       ServerConnectivityHelper serverConnectivityHelper,
                                       String registrationUrl,
                                       long applicationStartTime,
                                       boolean is128bits) {
        super(theCWTOTPRL, serverConnectivityHelper, registrationUrl, applicationStartTime, is128bits);
    }


    /**
     * In this step LEVEL 3 maps to ERROR_WRONG_DATE_TIME; other levels go to the shared mapping.
     */
    protected void validateRegModeResponse(String response) throws RegistrationException {
        String levelCode = getParamValue(response, "LEVEL");
        String error = getParamValue(response, "error");
        // A response with LEVEL but no error, or with neither, passes the check unchanged.
        if(levelCode != null && error != null) {
            // Levels compare as exact text, so "03" is not level 3; it falls through to
            // validateResponse, which maps it to ERROR_UNKNOWN.
            if(levelCode.equals("3"))  {
                throw new RegistrationException(getRegistrationErrorMsg(error),
                        RegistrationException.ERROR_WRONG_DATE_TIME,
                        getRegistrationErrorCode(error));
            } else {
                validateResponse(levelCode, error);
            }
        }
    }

    /**
     * In this step LEVEL 3 maps to ERROR_USER_ALREADY_REGISTERED.
     */
    protected void validateCredentialsResponse(String response) throws RegistrationException {
        String levelCode = getParamValue(response, "LEVEL");
        String error = getParamValue(response, "error");
        if(levelCode != null && error != null) {
            if(levelCode.equals("3")) {
                throw new RegistrationException(getRegistrationErrorMsg(error),
                        RegistrationException.ERROR_USER_ALREADY_REGISTERED,
                        getRegistrationErrorCode(error));
            } else {
                validateResponse(levelCode, error);
            }
        }
    }

    /**
     * In this step LEVEL 3 maps to ERROR_UNKNOWN.
     */
    protected void validateCreateSecretsResponse(String response) throws RegistrationException {
        String levelCode = getParamValue(response, "LEVEL");
        String error = getParamValue(response, "error");
        if(levelCode != null && error != null) {
            if(levelCode.equals("3")) {
                throw new RegistrationException(getRegistrationErrorMsg(error),
                        RegistrationException.ERROR_UNKNOWN,
                        getRegistrationErrorCode(error));
            } else {
                validateResponse(levelCode, error);
            }
        }
    }

    /**
     * There is no LEVEL 3 case here, so level 3 reaches the shared mapping and gives ERROR_UNKNOWN.
     */
    protected void validateConfirmRegistrationResponse(String response) throws RegistrationException {
        String levelCode = getParamValue(response, "LEVEL");
        String error = getParamValue(response, "error");
        if(levelCode != null && error != null) {
           validateResponse(levelCode, error);
        }
    }

    /**
     * Maps level 5 to REPEAT_REGISTRATION, 4 to ERROR_UNKNOWN, 2 to
     * ERROR_AUTOMATIC_REGISTRATION_FAILED, 1 to ERROR_INVALID_CREDENTIALS and anything else to
     * ERROR_UNKNOWN. Every path throws, so callers use it only when an error is present.
     */
    private void validateResponse(String levelCode, String error) throws RegistrationException {
        // For strings, compareTo returning 0 agrees with equals, so every branch is an exact text
        // match.
        if (levelCode.equals("5")) {
            throw new RegistrationException(getRegistrationErrorMsg(error),
                    RegistrationException.REPEAT_REGISTRATION,
                    getRegistrationErrorCode(error));
        } else if (levelCode.compareTo("4") == 0) {
            throw new RegistrationException(getRegistrationErrorMsg(error),
                    RegistrationException.ERROR_UNKNOWN,
                    getRegistrationErrorCode(error));

        } else if (levelCode.compareTo("2") == 0) {
            throw new RegistrationException(getRegistrationErrorMsg(error),
                    RegistrationException.ERROR_AUTOMATIC_REGISTRATION_FAILED,
                    getRegistrationErrorCode(error));
        } else if (levelCode.compareTo("1") == 0) {
            throw new RegistrationException(getRegistrationErrorMsg(error),
                    RegistrationException.ERROR_INVALID_CREDENTIALS,
                    getRegistrationErrorCode(error));
        } else {
            throw new RegistrationException(getRegistrationErrorMsg(error),
                    RegistrationException.ERROR_UNKNOWN,
                    getRegistrationErrorCode(error));
        }
    }

    private String getRegistrationErrorCode(String error) {
        // Removes everything from the first colon onward: "12:Bad user" gives "12", and an error
        // with no colon is returned whole as the code.
        return error.replaceAll(":.*", "");
    }

    private String getRegistrationErrorMsg(String error) {
        // Removes every run of digits followed by a colon, not just the leading one: "12:Step
        // 3:failed" gives "Step failed".
        return error.replaceAll("[0-9]+:", "");
    }
}
