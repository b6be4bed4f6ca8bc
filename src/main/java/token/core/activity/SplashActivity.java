/*
 * Supplies the splash screen's decisions: a device counts as registered when its stored secrets
 * load, registered devices go to PIN entry, and unregistered ones start registration. Registration
 * first needs a usable server URL; with one, the registration mode is fetched in the background
 * before the credentials screen opens.
 */
package token.core.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import java.io.IOException;

import token.core.helper.AutomaticRegistrationHelper;
import token.core.helper.SecretsHelper;

public class SplashActivity extends AbstractSplashActivity {

    private @Inject AutomaticRegistrationHelper registrationHelper;
    private @Inject SecretsHelper secretsHelper;

    @Override
    protected void startRegistration() {
        String networkUrl = configuration.getNetworkURL();
        // A URL containing the placeholder host checked here, or a blank one, sends the user to
        // enter a server URL instead.
        if (networkUrl.contains("0.0.0.0") || networkUrl.trim().length() == 0) {

            //no usable server URL configured, ask the user to enter one
            Intent enterServerUrlIntent = new Intent(this,
                    screenManager.getEnterServerUrlActivity());
            startActivity(enterServerUrlIntent);

        } else {
            // The registration address is the base URL followed directly by the configured file
            // path, with no separator added.
            registrationHelper.setRegistrationUrl( networkUrl+configuration.getNetworkURLFilePath());
            new VerifyRegistrationModeTask(){
                @Override
                protected void onSuccess(Integer mode) throws Exception {
                    final Bundle extras = new Bundle();
                    extras.putInt("REGISTRATION_MODE", mode);
                    startActivity(screenManager.getEnterCredentialsActivity(), extras);
                }

                public Integer call() throws Exception {
                    // call runs off the main thread; onSuccess then passes the returned mode to
                    // the credentials screen under REGISTRATION_MODE.
                    return Integer.valueOf(registrationHelper.verifyRegistrationMode());
                }
            }.execute();
        }
    }

    @Override
    protected void startToken() {
	Intent enterPinIntent = new Intent(this, screenManager.getEnterPinActivity());
	startActivity(enterPinIntent);
    }

    @Override
    protected void deleteSecrets() {
        secretsHelper.deleteSecrets();
    }

    @Override
    protected boolean isRegistered() {
        boolean result;
        // Any IOException while loading the secrets is read as not registered.
        try {
            secretsHelper.retrieveSecrets();
            result = true;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

}
