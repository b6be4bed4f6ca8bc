/*
 * Builds the application's Guice bindings, first reading an XML configuration from a raw resource
 * and then creating each shared helper from its values. configure creates the configuration, then
 * the CWTOTPRL and OTPTGL objects, then the helpers that take them as constructor arguments. It
 * binds each one to its interface as a ready-made instance, so every injection point receives that
 * same object. Each object is also kept in a protected field and every bind* method is protected,
 * so a subclass can override one creator and still reuse the others' results through those fields.
 */
package token.core;

import android.content.Context;

import com.google.inject.AbstractModule;

import java.io.IOException;
import java.io.InputStream;

import otputils.sdk.cr.token.CWTOTPRL;
import otputils.sdk.cr.token.OTPTGL;

import token.core.configuration.Configuration;
import token.core.configuration.ConfigurationImpl;
import token.core.exception.ErrorCodeMessageMap;
import token.core.helper.AutomaticRegistrationHelper;
import token.core.helper.AutomaticRegistrationHelperImpl;
import token.core.helper.ManualRegistrationHelper;
import token.core.helper.ManualRegistrationHelperImpl;
import token.core.helper.OTPHelper;
import token.core.helper.OTPHelperImpl;
import token.core.helper.PinHelper;
import token.core.helper.PinHelperImpl;
import token.core.helper.SecretsHelper;
import token.core.helper.SecretsHelperImpl;
import token.core.helper.ServerConnectivityHelper;
import token.core.helper.ServerConnectivityHelperImpl;

/**
 * Main module for Guice configuration.
 */
public class TokenModule extends AbstractModule {

    /** Context used for accessing application resources. */
    protected final Context context;

    /** Configuration bound to this module. Single instance across whole application. */
    protected Configuration configuration;

    /** CWTOTPRL bound to this module. Single instance across whole application. */
    protected CWTOTPRL theCWTOTPRL;

    /** OTPTGL bound to this module. Single instance across whole application. */
    protected OTPTGL theOTPTGL;

    /** ServerConnectivityHelper bound to this module. Single instance across whole application. */
    protected ServerConnectivityHelper serverConnectivityHelper;

    /** OtpHelper bound to this module. Single instance across whole application. */
    protected OTPHelper otpHelper;

    /** PinHelper bound to this module. Single instance across whole application. */
    protected PinHelper pinHelper;

    /** ScreenManager bound to this module. Single instance across whole application. */
    protected ScreenManager screenManager;

    /** AutomaticRegistrationHelper bound to this module. Single instance across whole application. */
    protected AutomaticRegistrationHelper automaticRegistrationHelper;

    /** ManualRegistrationHelper bound to this module. Single instance across whole application. */
    protected ManualRegistrationHelper manualRegistrationHelper;

    public TokenModule(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        // The configuration must come first because every later bind* method reads its values, and
        // the helpers below also read the theCWTOTPRL and serverConnectivityHelper fields.
        // Reordering these calls would dereference a null configuration or pass null fields into
        // constructors.
        configuration = bindConfiguration();
        theCWTOTPRL = bindCWTOTPRL();
        theOTPTGL = bindOTPTGL();
        serverConnectivityHelper = bindServerConnectivityHelper();
        otpHelper = bindOtpHelper();
        pinHelper = bindPinHelper();
        screenManager = bindScreenManager();

        bind(ScreenManager.class).toInstance(screenManager);
        bind(Configuration.class).toInstance(configuration);
        bind(ServerConnectivityHelper.class).toInstance(serverConnectivityHelper);
        bind(OTPHelper.class).toInstance(otpHelper);
        bind(PinHelper.class).toInstance(pinHelper);

        // Asks Guice to fill the static injected members of SecretsHelperImpl when the injector is
        // built. SecretsHelper is bound to the class rather than to an instance made here, so
        // Guice constructs it.
        requestStaticInjection(SecretsHelperImpl.class);
        bind(SecretsHelper.class).to(SecretsHelperImpl.class);

        // Created after the bind calls above because it takes the connectivity helper field; it
        // and the manual helper share the single CWTOTPRL instance.
        automaticRegistrationHelper = bindAutomaticRegistrationHelper();
        bind(AutomaticRegistrationHelper.class).toInstance(automaticRegistrationHelper);
        manualRegistrationHelper = bindManualRegistrationHelper();
        bind(ManualRegistrationHelper.class).toInstance(manualRegistrationHelper);

        // The message map is built from the same pair of PIN length limits that the PinHelper
        // receives.
        ErrorCodeMessageMap errorCodeMessageMap = new ErrorCodeMessageMap(configuration.getPinMinLength(),
                configuration.getPinMaxLength());
        bind(ErrorCodeMessageMap.class).toInstance(errorCodeMessageMap);
    }

    protected ManualRegistrationHelper bindManualRegistrationHelper() {
        // The current time is read once, when the module is configured, and stays fixed in the
        // helper from then on.
        return new ManualRegistrationHelperImpl(theCWTOTPRL, System.currentTimeMillis(), configuration.is128BitManual());
    }

    protected AutomaticRegistrationHelper bindAutomaticRegistrationHelper() {
        // The network URL and the file path are joined with nothing between them, so the
        // configured values must supply any slash themselves.
        return new AutomaticRegistrationHelperImpl(theCWTOTPRL, serverConnectivityHelper,
                configuration.getNetworkURL() + configuration.getNetworkURLFilePath(),
                System.currentTimeMillis(),
                configuration.is128BitAuto());
    }

    protected PinHelper bindPinHelper() {
        return new PinHelperImpl(configuration.getPinMinLength(), configuration.getPinMaxLength(),
                                 theCWTOTPRL);
    }

    protected OTPHelper bindOtpHelper() {
        return new OTPHelperImpl(theCWTOTPRL, theOTPTGL,
                configuration.getOtpType(), configuration.getOtpLength(),
                configuration.getSignatureType(), configuration.getSignatureLength());
    }

    protected ServerConnectivityHelper bindServerConnectivityHelper() {
        // The configured network timeout is multiplied by 1000 before it reaches the helper, so a
        // value of 30 arrives as 30000.
        return new ServerConnectivityHelperImpl(configuration.getServerConnectionMethod(),
                configuration.getTimeoutNetwork() * 1000);
    }

    /**
     * Besides returning the parsed configuration, this binds the XML factory as Factory and also
     * assigns the configuration field directly.
     */
    protected Configuration bindConfiguration() {
        Factory xmlFactory = new XMLFactory();
        bind(Factory.class).toInstance(xmlFactory);
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(R.raw.configuration);
            configuration = xmlFactory.get(is, ConfigurationImpl.class);
        } finally {
            // The stream is closed in the finally block whether or not parsing succeeded. A
            // failure to close is rethrown unchecked, and it would replace any parsing exception
            // already in flight.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return configuration;
    }

    protected OTPTGL bindOTPTGL() {
        return new OTPTGL();
    }

    protected ScreenManager bindScreenManager() {
        return new ScreenManagerImpl();
    }

    protected CWTOTPRL bindCWTOTPRL() {
        String sys_key_1 = "SYS_KEY_PART_1";
        String sys_key_2 = "SYS_KEY_PART_2";
        String sys_key_3 = "SYS_KEY_PART_3";
        String sys_key_4 = "SYS_KEY_PART_4";
        String sys_key_5 = "SYS_KEY_PART_5";

        // The five parts are joined in order into sys_key, which is handed to the CWTOTPRL
        // constructor; changing any part or their order changes that string.
        String sys_key = sys_key_1 + sys_key_2 + sys_key_3 + sys_key_4 + sys_key_5;
        return new CWTOTPRL(sys_key);
    }
}
