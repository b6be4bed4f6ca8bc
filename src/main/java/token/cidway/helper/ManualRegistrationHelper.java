package token.cidway.helper;

import java.util.Map;

import token.core.exception.RegistrationException;
import token.core.helper.RegistrationHelper;

/**
 * INIT_CODE has the same key value as in AutomaticRegistrationHelper.
 */
public interface ManualRegistrationHelper extends RegistrationHelper {
    /**
     * Key to get the InitCode from parametes map
     */
    String INIT_CODE = "INIT_CODE";

    /**
     * Verifies the initCode. If is valid returns the serialNumber as a String. Otherwise throws a RegistrationException
     *
     * @param initCode The init code
     * @return The serial number
     * @throws token.core.exception.RegistrationException When initCode is invalid
     */
    String verifyInitCode(String initCode) throws RegistrationException;

    /**
     * This call will create a registration code.
     *
     * @param pin        the pin
     * @param bioPin     the biometric PIN
     * @param initCode   the init code
     * @return the result of the registration as a map with the following values:
     *         REGISTRATION_CODE: The registration code
     *         ENCRYPTED_SECRETS: The encrypted secrets
     * @throws RegistrationException Whenever something goes wrong
     */
    Map<String, byte[]> createRegistrationCode(byte[] pin, String bioPin, String initCode) throws RegistrationException;

    /**
     * This call will verify an activation code against the one created in createRegistrationCode.
     * 
     * @param activationCode
     *            Code to be verified
     * @param pin
     *            the pin
     * @param encryptedSecrets
     *            The result of calling createRegistrationCode
     * @throws RegistrationException
     *             If activationCode is invalid
     */
    void verifyActivationCode(String activationCode, byte[] pin, byte[] encryptedSecrets) throws RegistrationException;
    
    /**
     * Inserts dashes for display. The implementation needs at least 42 characters in 128-bit mode
     * and 19 otherwise.
     */
    String formatRegistrationCode(String registrationCode);
}
