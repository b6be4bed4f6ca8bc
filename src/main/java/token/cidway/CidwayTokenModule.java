/*
 * Guice module that wires the token app. It loads a Configuration from a raw XML resource, builds
 * the two OTP library objects and the helpers from that configuration, and binds most of the
 * results as ready-made instances. configure() fills the protected fields in dependency order, so
 * each bind method can read fields set before it. The bind methods are protected, so a subclass
 * can override one piece while keeping the rest of the wiring.
 */
package token.cidway;

import android.content.Context;

import com.google.inject.AbstractModule;

import java.io.IOException;
import java.io.InputStream;

import otputils.sdk.cr.token.CWTOTPRL;
import otputils.sdk.cr.token.OTPTGL;

import token.cidway.helper.AutomaticRegistrationHelper;
import token.cidway.helper.AutomaticRegistrationHelperImpl;
import token.cidway.helper.ManualRegistrationHelper;
import token.cidway.helper.ManualRegistrationHelperImpl;
import token.cidway.helper.OTPHelper;
import token.cidway.helper.OTPHelperImpl;
import token.cidway.helper.PinHelper;
import token.cidway.helper.PinHelperImpl;
import token.cidway.helper.SecretsHelper;
import token.cidway.helper.SecretsHelperImpl;
import token.core.Factory;
import token.core.ScreenManager;
import token.core.XMLFactory;
import token.core.configuration.Configuration;
import token.core.configuration.ConfigurationImpl;
import token.core.exception.ErrorCodeMessageMap;
import token.core.helper.ServerConnectivityHelper;
import token.core.helper.ServerConnectivityHelperImpl;

public class CidwayTokenModule extends AbstractModule {
    /**
     * Used to load the raw configuration resource.
     */
    protected final Context context;

    /**
     * Set by bindConfiguration and read by the helper bind methods. It stays null until
     * configure() has reached its first step.
     */
    protected Configuration configuration;

    /**
     * Shared library objects: theCWTOTPRL goes to the OTP, PIN and both registration helpers,
     * while theOTPTGL goes only to the OTP helper.
     */
    protected CWTOTPRL theCWTOTPRL;
    protected OTPTGL theOTPTGL;

    protected ServerConnectivityHelper serverConnectivityHelper;

    protected OTPHelper otpHelper;

    protected PinHelper pinHelper;

    protected AutomaticRegistrationHelper automaticRegistrationHelper;

    protected ManualRegistrationHelper manualRegistrationHelper;

    protected ScreenManager screenManager;

    public CidwayTokenModule(Context context) {
        this.context = context;
    }


    @Override
    protected void configure() {
        // Must run first, since the helper bind methods dereference configuration and would throw
        // NullPointerException on a null field.
        configuration = bindConfiguration();

        theCWTOTPRL = bindCWTOTPRL();
        theOTPTGL = bindOTPTGL();

        // Must be built before bindAutomaticRegistrationHelper, which passes this instance on.
        serverConnectivityHelper = bindServerConnectivityHelper();
        otpHelper = bindOtpHelper();

        pinHelper = bindPinHelper();

        screenManager = bindScreenManager();
        bind(ScreenManager.class).toInstance(screenManager);
        bind(Configuration.class).toInstance(configuration);

        bind(ServerConnectivityHelper.class).toInstance(serverConnectivityHelper);

        bind(OTPHelper.class).toInstance(otpHelper);

        bind(PinHelper.class).toInstance(pinHelper);

        // Besides the class binding below, Guice fills SecretsHelperImpl's static injected members
        // when the injector is created.
        requestStaticInjection(SecretsHelperImpl.class);
        bind(SecretsHelper.class).to(SecretsHelperImpl.class);

        automaticRegistrationHelper = bindAutomaticRegistrationHelper();
        bind(AutomaticRegistrationHelper.class).toInstance(automaticRegistrationHelper);

        manualRegistrationHelper = bindManualRegistrationHelper();
        bind(ManualRegistrationHelper.class).toInstance(manualRegistrationHelper);

        // Receives the same min and max PIN lengths as the PinHelper, so both work from one pair
        // of bounds.
        final ErrorCodeMessageMap errorCodeMessageMap = new ErrorCodeMessageMap(configuration
                .getPinMinLength(), configuration.getPinMaxLength());
        bind(ErrorCodeMessageMap.class).toInstance(errorCodeMessageMap);
    }

    protected ManualRegistrationHelper bindManualRegistrationHelper() {
        // The timestamp is taken once, while the module is configured, and not per registration.
        return new ManualRegistrationHelperImpl(theCWTOTPRL,
                System.currentTimeMillis(),
                configuration.is128BitManual());
    }

    protected AutomaticRegistrationHelper bindAutomaticRegistrationHelper() {
        // The base network URL and file path are joined with no separator added, so any slash
        // between them must come from the configured values.
        return new AutomaticRegistrationHelperImpl(theCWTOTPRL,
                serverConnectivityHelper,
                configuration.getNetworkURL()+configuration.getNetworkURLFilePath(),
                System.currentTimeMillis(),
                configuration.is128BitAuto());
    }

    protected PinHelper bindPinHelper() {
        return new PinHelperImpl(configuration.getPinMinLength(),
                configuration.getPinMaxLength(),
                theCWTOTPRL);
    }

    protected OTPHelper bindOtpHelper() {
        return new OTPHelperImpl(theCWTOTPRL,
                theOTPTGL,
                configuration.getOtpType(),
                configuration.getOtpLength(),
                configuration.getSignatureType(),
                configuration.getSignatureLength());
    }

    protected ServerConnectivityHelper bindServerConnectivityHelper() {
        // The configured network timeout is multiplied by 1000, so a value of 30 becomes 30000.
        return new ServerConnectivityHelperImpl(configuration.getServerConnectionMethod(),
                configuration.getTimeoutNetwork() * 1000);
    }

    protected Configuration bindConfiguration() {

        // Binding the factory here is a side effect of this method, making it injectable
        // elsewhere.
        Factory xmlFactory = new XMLFactory();
        bind(Factory.class).toInstance(xmlFactory);

        // Load configuration from raw XML resource file

        InputStream is = null;

        // The finally block closes the stream whether parsing succeeds or throws. A failure to
        // close is rethrown unchecked, which stops module setup.
        try {
            is = context.getResources().openRawResource(token.core.R.raw.configuration);
            configuration = xmlFactory.get(is, ConfigurationImpl.class);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // The result is also stored in the field, and configure() assigns the same object again.
        return configuration;
    }

    protected OTPTGL bindOTPTGL() {
        return new OTPTGL();
    }

    protected ScreenManager bindScreenManager() {
        return new CidwayScreenManagerImpl();
    }

    protected CWTOTPRL bindCWTOTPRL() {

        // 32-byte system key assembled from five parts
        byte[] sysKey1 = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] sysKey2 = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] sysKey3 = new byte[]{0x00, 0x00};

        byte[] sysKey4 = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] sysKey5 = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};


        // The copy offsets are running sums of the preceding part lengths (0, 5, 15, 17, 23), and
        // the last part ends at 23 + 9 = 32, filling the array exactly. Changing one part's length
        // without the others would leave trailing bytes unset or throw
        // ArrayIndexOutOfBoundsException.
        byte[] sysKey = new byte[32];
        System.arraycopy(sysKey1, 0, sysKey, 0, sysKey1.length);
        System.arraycopy(sysKey2, 0, sysKey, sysKey1.length, sysKey2.length);
        System.arraycopy(sysKey3, 0, sysKey, sysKey1.length + sysKey2.length, sysKey3.length);

        System.arraycopy(sysKey4, 0, sysKey, sysKey1.length + sysKey2.length + sysKey3.length, sysKey4.length);
        System.arraycopy(sysKey5, 0, sysKey, sysKey1.length + sysKey2.length + sysKey3.length + sysKey4.length, sysKey5.length);


        return new CWTOTPRL(sysKey);
    }


}
