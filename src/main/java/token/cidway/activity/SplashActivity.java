/*
 * Routes the app on from its splash screen. An install without a usable server URL goes to URL
 * entry. An unregistered install with a URL first has its registration mode checked, then goes to
 * a credentials screen chosen by the configured mode. A registered install goes to PIN entry.
 * Registration is judged only by whether the stored secrets can be read.
 */
package token.cidway.activity;

import android.content.Intent;

import com.google.inject.Inject;

import java.io.IOException;

import token.cidway.CidwayScreenManager;
import token.cidway.Secrets;
import token.cidway.helper.AutomaticRegistrationHelper;
import token.cidway.helper.SecretsHelper;
import token.core.activity.AbstractSplashActivity;
import token.core.helper.CredentialsMode;

public class SplashActivity extends AbstractSplashActivity {
	@Inject private AutomaticRegistrationHelper registrationHelper;
	@Inject private SecretsHelper secretsHelper;
	
	@Override
	protected void startRegistration() {
		if (configuration.getNetworkURL().contains("0.0.0.0") || configuration.getNetworkURL().trim().length() == 0) {
			Intent i = new Intent(this, 
					screenManager.getEnterServerUrlActivity());
			startActivity(i);
		} else {
			registrationHelper.setRegistrationUrl(configuration.getNetworkURL()+configuration.getNetworkURLFilePath());
			new VerifyRegistrationModeTask() {
				protected void onSuccess(Integer registrationMode) throws Exception {
					Intent i;
					CredentialsMode credentialsMode = CredentialsMode.fromString(configuration.getCredentialsMode());

					CidwayScreenManager sm = (CidwayScreenManager) screenManager;
					// A null mode, like any mode without its own case, leads to the screen where
					// the user picks a credentials mode.
					if (credentialsMode == null) {
						i = new Intent(SplashActivity.this, 
								sm.getSelectCredentialsModeActivity());
					} else {
						switch (credentialsMode) {
						case NUMERIC_CODE:
							i = new Intent(SplashActivity.this, 
									sm.getEnterNumericCodeActivity());
							break;
						case USER_PASSWORD:
							i = new Intent(SplashActivity.this, 
									sm.getEnterUserPasswordActivity());
							break;
						default:
							i = new Intent(SplashActivity.this, 
									sm.getSelectCredentialsModeActivity());
							break;
						}
					}

					// The checked registration mode goes to whichever screen opens, under the
					// REGISTRATION_MODE key.
					i.putExtra("REGISTRATION_MODE", registrationMode);
					startActivity(i);
				}

				public Integer call() throws Exception {
					return Integer.valueOf(registrationHelper.verifyRegistrationMode());
				}
			}.execute();
		}
		
	}

	@Override
	protected void startToken() {
		Intent i = new Intent(this, screenManager.getEnterPinActivity());
		startActivity(i);
	}

	@Override
	protected void deleteSecrets() {
		secretsHelper.deleteSecrets();
	}

	@Override
	protected boolean isRegistered() {
		// Any IOException while reading or sanitizing the secrets means not registered. The
		// secrets are sanitized at once because only their presence matters here.
		try {
			Secrets secrets = secretsHelper.retrieveSecrets();
			secrets.sanitize();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
