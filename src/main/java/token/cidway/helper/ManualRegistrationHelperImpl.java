/*
 * Checks init codes typed by the user against the library and formats registration codes for
 * display, grouping them according to the inherited is128bits flag.
 */
package token.cidway.helper;

import otputils.sdk.cr.token.CWTOTPRL;

import token.core.exception.RegistrationException;

public class ManualRegistrationHelperImpl extends RegistrationHelperImpl implements ManualRegistrationHelper {
    /**
     * The three parts handed to the library check take six characters each.
     */
    private static final int INIT_CODE_LENGTH = 18;

    public ManualRegistrationHelperImpl(CWTOTPRL theCWTOTPRL, long applicationStartTime, boolean is128bits) {
        super(theCWTOTPRL, applicationStartTime, is128bits);
    }

    /**
     * Surrounding spaces are trimmed first. A length other than 18, a false check or any exception
     * all give ERROR_INVALID_INIT_CODE. On success it returns the first 12 characters as the
     * serial.
     */
    public String verifyInitCode(String initCode) throws RegistrationException {
        String auxInitCode = initCode.trim();
        if (auxInitCode.length() != INIT_CODE_LENGTH) {
            throw new RegistrationException(RegistrationException.ERROR_INVALID_INIT_CODE);
        }
        try {
            boolean validInitCode = theCWTOTPRL.verifyInitCode(auxInitCode.substring(0, 6).getBytes("UTF-8"),
                    auxInitCode.substring(6, 12).getBytes("UTF-8"),
                    auxInitCode.substring(12, 18).getBytes("UTF-8"));
            if (!validInitCode) {
                throw new RegistrationException(RegistrationException.ERROR_INVALID_INIT_CODE);
            }

            return auxInitCode.substring(0, 12);
        } catch (Exception e) {
            throw new RegistrationException(RegistrationException.ERROR_INVALID_INIT_CODE);
        }
    }

    @Override
    public String formatRegistrationCode(String registrationCode) {
        // 128-bit codes need at least 42 characters and form seven groups of six. Otherwise at
        // least 19 characters form groups of 4, 5, 5 and 5; for example, "1234567890123456789"
        // gives "1234-56789-01234-56789". Shorter input throws StringIndexOutOfBoundsException,
        // and extra characters are dropped.
        return is128bits ?
                String.format("%s-%s-%s-%s-%s-%s-%s", registrationCode.subSequence(0, 6), registrationCode.subSequence(6, 12), registrationCode.subSequence(12, 18),
                        registrationCode.subSequence(18, 24), registrationCode.substring(24, 30), registrationCode.substring(30, 36), registrationCode.substring(36, 42)) :
                String.format("%s-%s-%s-%s", registrationCode.subSequence(0, 4), registrationCode.subSequence(4, 9), registrationCode.subSequence(9, 14), registrationCode.subSequence(14, 19));
    }
}
