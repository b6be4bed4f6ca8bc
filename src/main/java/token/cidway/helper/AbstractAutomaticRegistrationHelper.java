/*
 * Runs the server side of automatic registration as four page requests, each sent through
 * ServerConnectivityHelper to registrationUrl followed by /page0.asp to /page3.asp. The steps go
 * in order. verifyRegistrationMode reads the mode, and verifyCredentials returns the session
 * number and init code. createSecrets sends a registration code built from the PIN and init code,
 * then checks the returned activation number. confirmRegistration sends an OTP with the same
 * session number. Every response first passes a subclass validate hook that may throw, and only
 * then does getParamValue read its name=value pairs separated by '&'.
 */
package token.cidway.helper;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import otputils.sdk.cr.token.CWTOTPRL;

import token.core.exception.RegistrationException;
import token.core.helper.CredentialsMode;
import token.core.helper.ServerConnectivityHelper;

public abstract class AbstractAutomaticRegistrationHelper extends RegistrationHelperImpl implements AutomaticRegistrationHelper {
    /**
     * Page suffixes for getRegistrationPageUrl; this one gives page0.asp.
     */
    private static final String VERIFY_REGISTRATION_MODE_PAGE = "0";
    private static final String VERIFY_CREDENTIALS_PAGE = "1";
    private static final String CREATE_SECRETS_PAGE = "2";
    private static final String CONFIRM_REGISTRATION_PAGE = "3";
    /**
     * A response equal to this whole text, checked after validation, means the server asks for the
     * registration to be repeated.
     */
    private static final String REPEAT_REGISTRATION = "REPEAT!";

    /**
     * Read on every request, so setRegistrationUrl redirects all later steps.
     */
    private String registrationUrl;
    private final ServerConnectivityHelper serverConnectivityHelper;

    /**
     * Shared with subclasses to overwrite sensitive byte arrays with random data.
     */
    protected static final Random RANDOM = new Random();

    public AbstractAutomaticRegistrationHelper(CWTOTPRL theCWTOTPRL,
                                       ServerConnectivityHelper serverConnectivityHelper,
                                       String registrationUrl,
                                       long applicationStartTime,
                                       boolean is128bits) {
        super(theCWTOTPRL, applicationStartTime, is128bits);
        this.serverConnectivityHelper = serverConnectivityHelper;
        this.registrationUrl = registrationUrl;
    }

    /**
     * This call will discover the authentication mode that will be in use by the user: out-of-band or early association.
     *
     * @return the authentication mode that will be used by this user.
     * @throws RegistrationException when an error occurs
     */
    public String verifyRegistrationMode() throws RegistrationException {
        // GMT carries the device clock in whole seconds since the Unix epoch; for example, 5500 ms
        // gives "5".
        String response = serverConnectivityHelper.processConnection(getRegistrationPageUrl(VERIFY_REGISTRATION_MODE_PAGE),
                Collections.singletonMap("GMT", Long.toString(System.currentTimeMillis() / 1000L)));
        // Validation runs before RegMode is read, so an error response reports its own code
        // instead of a missing parameter.
        validateRegModeResponse(response);

        String regMode = getParamValue(response, "RegMode");
        if (regMode == null) {
            throw new RegistrationException("\"RegMode\" not found in server response.", RegistrationException.ERROR_FAIL_TO_CONNECT);
        }

        try {
            // Parsing and re-stringifying normalises the value, e.g. "02" becomes "2". Non-numeric
            // text fails with ERROR_FAIL_TO_CONNECT.
            return String.valueOf(Integer.parseInt(regMode));
        } catch (NumberFormatException nfe) {
            throw new RegistrationException(RegistrationException.ERROR_FAIL_TO_CONNECT, nfe);
        }
    }

    public Map<String, String> verifyCredentials(int regMode, String userNumericCode) throws RegistrationException {
        // Only the numeric code is trimmed; a null code throws NullPointerException here.
        return _verifyCredentials(regMode, Collections.singletonMap("NumericID", userNumericCode.trim()));
    }

    public Map<String, String> verifyCredentials(final int regMode, final String username, final String password) throws RegistrationException {
        // The anonymous HashMap subclass fills itself in an instance initializer; the
        // serialVersionUID is there because HashMap is Serializable.
        return _verifyCredentials(regMode, new HashMap<String, String>() {
        	private static final long serialVersionUID = 1L;
            {
                put("UserName", username);
                put("Password", password);
            }
        });
    }

    /**
     * The session number must be present even in out-of-band mode. That mode then always ends in
     * ERROR_OUT_OF_BAND_MODE_CODE and returns no map.
     */
    private Map<String, String> _verifyCredentials(int regMode, Map<String, String> userCredentials) throws RegistrationException {
        Map<String, String> results = new HashMap<>();
        String response = serverConnectivityHelper.processConnection(getRegistrationPageUrl(VERIFY_CREDENTIALS_PAGE), userCredentials);
        // As in verifyRegistrationMode, the hook may throw before any parameter is read.
        validateCredentialsResponse(response);

        String sessionNum = getParamValue(response, "SessionNum");
        if (sessionNum == null) {
            throw new RegistrationException("\"SessionNum\" not found in server response.", RegistrationException.ERROR_FAIL_TO_CONNECT);
        }
        results.put(SESSION_NUMBER, sessionNum);

        if (regMode == OUT_OF_BAND_MODE) {
            throw new RegistrationException(RegistrationException.ERROR_OUT_OF_BAND_MODE_CODE);
        }

        String initCode = getParamValue(response, "InitCode");
        if (initCode == null) {
            throw new RegistrationException("\"InitCode\" not found in server response.", RegistrationException.ERROR_FAIL_TO_CONNECT);
        }

        // Shorter codes are rejected here, before substring could throw
        // StringIndexOutOfBoundsException.
        if (initCode.length() < 18) {
            throw new RegistrationException("Invalid \"InitCode\" in server response.", RegistrationException.ERROR_FAIL_TO_CONNECT);
        }

        // InitCode layout: characters 0-11 are the serial number in two parts and 12-17 the
        // initial PIN, and anything past 18 is ignored. For example, "123456789012345678" gives
        // the serial "123456789012".
        final String initCode1 = initCode.substring(0, 6);
        final String initCode2 = initCode.substring(6, 12);
        final String initCode3 = initCode.substring(12, 18);
        verifyInitCode(initCode1, initCode2, initCode3);
        results.put(INIT_CODE, initCode);
        // SERIAL_NUMBER is a literal key with no matching constant in AutomaticRegistrationHelper,
        // so callers read it by this text.
        results.put("SERIAL_NUMBER", initCode.substring(0, 12));
        // The returned map is read-only, so callers cannot add or replace entries.
        return Collections.unmodifiableMap(results);
    }

    public byte[] createSecrets(byte[] pin, String bioPin, String initCode, String sessionNumber)
            throws RegistrationException {

        // createRegistrationCode is inherited; its result is read by the keys REGISTRATION_CODE
        // and ENCRYPTED_SECRETS.
        Map<String, byte[]> registrationCodeAndEncryptedSecrets = createRegistrationCode(pin, bioPin, initCode);

        final byte[] registrationCode = registrationCodeAndEncryptedSecrets.get("REGISTRATION_CODE");
        byte[] encryptedSecrets = registrationCodeAndEncryptedSecrets.get("ENCRYPTED_SECRETS");

        String response;
        try {
            response = serverConnectivityHelper.processConnection(getRegistrationPageUrl(CREATE_SECRETS_PAGE), new HashMap<String, String>() {
            	private static final long serialVersionUID = 1L;
                {
                    // The registration code bytes are sent as UTF-8 text under RegNb; every Java
                    // platform supports UTF-8, so the catch below is not expected to run.
                    put("RegNb", new String(registrationCode, "UTF-8"));
                    put("SessionNum", sessionNumber);
                }
            });
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // very very unexpected
        }

        validateCreateSecretsResponse(response);

        // Checked only after the validate hook, which may already have thrown.
        if (response.equals(REPEAT_REGISTRATION)) {
            throw new RegistrationException(RegistrationException.REPEAT_REGISTRATION);
        }
        
        String activationNb = getParamValue(response, "ActivNb");
        // ActivNb is checked against the PIN and the encrypted secrets; if it is absent, null is
        // passed on to that check.
        verifyActivationCode(activationNb, pin, encryptedSecrets);
        // Reached only when the activation check passed; the returned bytes are the encrypted
        // secrets produced by createRegistrationCode.
        RANDOM.nextBytes(registrationCode); // sanitization
        return encryptedSecrets;
    }

    /**
     * The credential is sent as NumericID or UserName depending on the mode. Any other mode fails
     * with ERROR_INVALID_CREDENTIALS_MODE before the server is contacted.
     */
    public void confirmRegistration(final String otp, final String sessionNumber, final CredentialsMode credentialsMode, final String credential)
            throws RegistrationException {
        String response;
        switch (credentialsMode) {
            case NUMERIC_CODE:
                response = serverConnectivityHelper.processConnection(getRegistrationPageUrl(CONFIRM_REGISTRATION_PAGE),
                        new HashMap<String, String>() {
                    private static final long serialVersionUID = 1L;
                    {
                        put("OTP", otp);
                        put("SessionNum", sessionNumber);
                        put("NumericID", credential);
                    }
                });
                break;
            case USER_PASSWORD:
                response = serverConnectivityHelper.processConnection(getRegistrationPageUrl(CONFIRM_REGISTRATION_PAGE),
                        new HashMap<String, String>() {
                    private static final long serialVersionUID = 1L;
                    {
                        put("OTP", otp);
                        put("SessionNum", sessionNumber);
                        put("UserName", credential);
                    }
                });
                break;
            default:
                throw new RegistrationException(RegistrationException.ERROR_INVALID_CREDENTIALS_MODE);
        }

        // Same order as in createSecrets: the validate hook first, then the REPEAT! check.
        validateConfirmRegistrationResponse(response);

        if (response.equals(REPEAT_REGISTRATION)) {
            throw new RegistrationException(RegistrationException.REPEAT_REGISTRATION);
        }
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    protected String getParamValue(String response, String paramName) {
        String value;
        // The first occurrence of name= anywhere in the response is used, matched
        // case-sensitively. For "RegMode=02&GMT=5" and RegMode, the value runs from after the '='
        // to the next '&', giving "02". With no '&' after it, the rest of the response is taken.
        // Values are trimmed, and null means the name is absent.
        int initIndex = response.indexOf(paramName + "=");
        if (initIndex == -1) {
            value = null;
        } else {
            initIndex += paramName.length() + 1;
            int endIndex = response.indexOf('&', initIndex);
            if (endIndex == -1) {
                value = response.substring(initIndex).trim();
            } else {
                value = response.substring(initIndex, endIndex).trim();
            }
        }

        return value;
    }


    /**
     * Each hook gets the raw response right after its page request. It throws
     * RegistrationException to stop the step; returning normally lets the step parse the response.
     */
    protected abstract void validateRegModeResponse(String response) throws RegistrationException;

    protected abstract void validateCredentialsResponse(String response) throws RegistrationException;

    protected abstract void validateCreateSecretsResponse(String response) throws RegistrationException;

    protected abstract void validateConfirmRegistrationResponse(String response) throws RegistrationException;

    /**
     * Both a false result and any exception from the library map to ERROR_INVALID_INIT_CODE.
     */
    private void verifyInitCode(String initCode1, String initCode2, String initCode3) throws RegistrationException {
        boolean validCode;
        try {
            validCode = theCWTOTPRL.verifyInitCode(initCode1.getBytes("UTF-8"), initCode2.getBytes("UTF-8"), initCode3.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RegistrationException(RegistrationException.ERROR_INVALID_INIT_CODE);
        }
        if (!validCode) {
            throw new RegistrationException(RegistrationException.ERROR_INVALID_INIT_CODE);
        }
    }

    private String getRegistrationPageUrl(String registrationPage) {
        // With base "base" and page "3" this gives "base/page3.asp"; a null base yields
        // "null/page3.asp".
        return registrationUrl + "/page" + registrationPage + ".asp";
    }
}
