/*
 * Declares the settings the application reads, from code lengths and types to network and
 * registration options, plus the per-field description of the signing challenge. ChallengeField
 * supplies a label key, a length, a keyboard name and whether input is required;
 * ChallengeKeyboardType turns that keyboard name into an enum constant.
 */
package token.core.configuration;

import java.util.List;

/**
 * Provides the configuration values of the application.
 */
public interface Configuration {

    int getOtpLength();

    String getOtpType();

    int getPinMaxLength();

    int getPinMinLength();

    String getNetworkURL();

    String getNetworkURLFilePath();

    String getSecretsFileName();

    long getTimeoutApplication();

    String getApplicationVersion();

    String getApplicationApiVersion();

    String getConfigurationVersion();

    String getApplicationVendor();

    String getApplicationInfoUrl();

    String getCredentialsMode();

    List<ChallengeField> getChallengeFields();

    int getTimeoutNetwork();

    long getSplashScreenDelay();

    boolean is128BitAuto();

    boolean is128BitManual();

    boolean isManualRegistrationEnabled();

    int getMaxNumericCodeSize();

    int getMinNumericCodeSize();

    int getSignatureLength();

    String getSignatureType();

    boolean usePinMask();

    boolean usePasswordMask();

    String getRegistrationProtocol();

    boolean isTransactionSignatureEnabled();

    String getServerConnectionMethod();

    boolean isRootedDeviceAllowed();

    /**
     * One input row of the signing challenge; getAttachedLabelText is a string resource name and
     * getChallengeLength bounds the characters accepted.
     */
    interface ChallengeField {

        String getAttachedLabelText();

        String getChallengeForceFullCapacity();

        String getChallengeKeyboardType();

        int getChallengeLength();

        boolean isRequired();
    }

    public static enum ChallengeKeyboardType {

        NUMBER_PAD("Number Pad"), ASCII_CAPABLE("ASCII Capable"), NUMBERS_AND_PUNCTUATION("Numbers And Punctuation");

        private String name;

        ChallengeKeyboardType(String name) {
            this.name = name;
        }

        /**
         * Matches the display name exactly and case-sensitively, so "Number Pad" gives NUMBER_PAD
         * while "number pad" or null gives null.
         */
        public static ChallengeKeyboardType fromString(String name) {
            for (ChallengeKeyboardType keyboardType : ChallengeKeyboardType.values()) {
                if (keyboardType.name.equals(name)) {
                    return keyboardType;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Returns the display name, not the constant name, so fromString(toString()) returns
            // the same constant.
            return this.name;
        }
    }
}
