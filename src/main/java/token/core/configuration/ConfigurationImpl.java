/*
 * Supplies fixed default values for every Configuration setting from field initializers, with no
 * loading or setters. Guice's @Singleton keeps one instance per injector, so all injected users
 * share these values and the single challenge field list. ChallengeFieldImpl is a plain holder for
 * one challenge row and its required flag.
 */
package token.core.configuration;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Default configuration for the application.
 */
@Singleton
public class ConfigurationImpl implements Configuration {

    /**
     * Minimum and maximum are both 5, so any range check against them admits only a length of 5.
     */
    private int pinMaxLength = 5;
    private int pinMinLength = 5;

    private int otpLength = 8;
    private String otpType = "Dec";

    private String networkURL = "0.0.0.0";
    private String networkURLFilePath = "/RegGateway/wapreg";

    private String secretsFileName = "secrets";

    private long timeoutApplication = 90;

    private String applicationVersion = "3.1.0";
    private String applicationApiVersion = "1.1.0";
    private String configurationVersion = "3.1.0";
    private String applicationVendor = "Token Vendor";
    private String applicationInfoUrl = "http://www.vendor.example";

    private String credentialsMode =  "NumericCode";

    /**
     * Starts empty and nothing in this class adds to it, so with these defaults the signing screen
     * builds no rows; the getter returns this same mutable list, not a copy.
     */
    private List<ChallengeField> challengeFields = new ArrayList<ChallengeField>();

    private int timeoutNetwork = 20;

    private long splashScreenDelay = 1;

    private boolean is128BitAuto = true;
    private boolean is128BitManual = false;

    private boolean manualRegistrationEnabled = false;

    /**
     * Signature settings match the OTP ones: length 8 and type "Dec".
     */
    private int signatureLength = 8;
    private String signatureType = "Dec";

    private boolean usePinMask = true;
    private boolean usePasswordMask = true;

    private String registrationProtocol = "http://";

    private boolean transactionSignatureEnabled = true;

    private String serverConnectionMethod = "POST";

    private boolean isRootedDeviceAllowed = false;

    @Override
    public int getOtpLength() {
        return otpLength;
    }

    @Override
    public String getOtpType() {
        return otpType;
    }

    @Override
    public int getPinMaxLength() {
        return pinMaxLength;
    }

    @Override
    public int getPinMinLength() {
        return pinMinLength;
    }

    @Override
    public String getNetworkURL() {
        return networkURL;
    }

    @Override
    public String getNetworkURLFilePath() {
        return networkURLFilePath;
    }

    @Override
    public String getSecretsFileName() {
        return secretsFileName;
    }

    @Override
    public long getTimeoutApplication() {
        return timeoutApplication;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public String getApplicationApiVersion() {
        return applicationApiVersion;
    }

    @Override
    public String getConfigurationVersion() {
        return configurationVersion;
    }

    @Override
    public String getApplicationVendor() {
        return applicationVendor;
    }

    @Override
    public String getApplicationInfoUrl() {
        return applicationInfoUrl;
    }

    @Override
    public String getCredentialsMode() {
        return credentialsMode;
    }

    @Override
    public List<ChallengeField> getChallengeFields() {
        return challengeFields;
    }

    @Override
    public int getTimeoutNetwork() {
        return timeoutNetwork;
    }

    @Override
    public long getSplashScreenDelay() {
        return splashScreenDelay;
    }

    @Override
    public boolean is128BitAuto() {
        return is128BitAuto;
    }

    @Override
    public boolean is128BitManual() {
        return is128BitManual;
    }

    @Override
    public int getSignatureLength() {
        return signatureLength;
    }

    @Override
    public String getSignatureType() {
        return signatureType;
    }

    @Override
    public boolean isManualRegistrationEnabled() {
        return manualRegistrationEnabled;
    }

    @Override
    public boolean usePinMask() {
        return usePinMask;
    }

    @Override
    public boolean usePasswordMask() {
        return usePasswordMask;
    }

    @Override
    public String getRegistrationProtocol() {
        return registrationProtocol;
    }

    @Override
    public boolean isTransactionSignatureEnabled() {
        return transactionSignatureEnabled;
    }

    /**
     * Returns a literal rather than a field, so the maximum and minimum numeric code sizes are
     * both always 8.
     */
    @Override
    public int getMaxNumericCodeSize() {
        return 8;
    }

    @Override
    public int getMinNumericCodeSize() {
        return 8;
    }

    @Override
    public String getServerConnectionMethod() {
        return serverConnectionMethod;
    }

    @Override
    public boolean isRootedDeviceAllowed() {
        return isRootedDeviceAllowed;
    }

    /**
     * Holds the settings of a single challenge field.
     */
    public static class ChallengeFieldImpl implements ChallengeField {

        private String attachedLabelText;
        private String challengeForceFullCapacity;
        private String challengeKeyboardType;
        private int challengeLength;
        /**
         * Defaults to true, and neither constructor changes it, so every instance reports itself
         * as required.
         */
        private boolean required = true;

        /**
         * Leaves the strings null and the length 0; a null keyboard type matches no
         * ChallengeKeyboardType, and a length of 0 in a LengthFilter accepts no characters.
         */
        public ChallengeFieldImpl() {
        }

        /**
         * Stores the given values without validation; the keyboard type must equal one of the enum
         * display names, such as "ASCII Capable", to be resolved.
         */
        public ChallengeFieldImpl(String attachedLabelText, String challengeForceFullCapacity, String challengeKeyboardType, int challengeLength) {
            this.attachedLabelText = attachedLabelText;
            this.challengeForceFullCapacity = challengeForceFullCapacity;
            this.challengeKeyboardType = challengeKeyboardType;
            this.challengeLength = challengeLength;
        }

        @Override
        public String getAttachedLabelText() {
            return attachedLabelText;
        }

        @Override
        public String getChallengeForceFullCapacity() {
            return challengeForceFullCapacity;
        }

        @Override
        public String getChallengeKeyboardType() {
            return challengeKeyboardType;
        }

        @Override
        public int getChallengeLength() {
            return challengeLength;
        }

        @Override
        public boolean isRequired() {
            return required;
        }
    }
}
