package token.cidway.helper;

import java.util.Map;

import token.core.exception.RegistrationException;
import token.core.helper.CredentialsMode;
import token.core.helper.RegistrationHelper;

/**
 * regMode arguments are compared with these constants after parsing the string from
 * verifyRegistrationMode. SESSION_NUMBER and INIT_CODE are keys of the verifyCredentials result.
 */
public interface AutomaticRegistrationHelper extends RegistrationHelper {
    int OUT_OF_BAND_MODE = 1;
    int EARLY_ASSOCIATION_MODE = 2;
    int AUTO_ASSOCIATION_MODE = 3;
    String INIT_CODE = "INIT_CODE";
    String SESSION_NUMBER = "SESSION_NUMBER";

    /**
     * Asks the server which registration mode will be in use.
     *
     * @return the registration mode reported by the server.
     * @throws RegistrationException
     */
    String verifyRegistrationMode() throws RegistrationException;

    /**
     * Result of the verification is a map with the following values:
     * <li>SESSION_NUMBER: to be used on next step of the registration</li>
     * <li>INIT_CODE: the init code received from the server</li>
     * <li>SERIAL_NUMBER: the serial number that is obtained from the init code</li>
     *
     * @param regMode    Registration mode that will be in use
     * @param username  Username associated to the account
     * @param password  Password associated to the account
     * @return Map with the verification
     * @throws RegistrationException
     */
    Map<String, String> verifyCredentials(int regMode, String username, String password) throws RegistrationException;
    /**
     * Result of the verification is a map with the following values:
     * <li>SESSION_NUMBER: to be used on next step of the registration</li>
     * <li>INIT_CODE: the init code received from the server</li>
     * <li>SERIAL_NUMBER: the serial number that is obtained from the init code</li>
     *
     * @param regMode    Registration mode that will be in use
     * @param numericCode  Numeric code associated to the account
     * @return Map with the verification
     * @throws RegistrationException
     */
    Map<String, String> verifyCredentials(int regMode, String numericCode) throws RegistrationException;
    
    /**
     * initCode is the one returned by verifyCredentials. The encrypted secrets are returned only
     * after the server's activation number is verified.
     */
    byte[] createSecrets(byte[] pin, String bioPin, String initCode, String sessionNumber) throws RegistrationException;

    /**
     * credentialsMode selects which credential field is sent. Returning normally means the server
     * accepted the confirmation.
     */
    void confirmRegistration(String otp, String sessionNumber, CredentialsMode credentialsMode, String credential) throws RegistrationException;

    void setRegistrationUrl(String registrationUrl);

    String getRegistrationUrl();

}
