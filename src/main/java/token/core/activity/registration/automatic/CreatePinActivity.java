/*
 * Runs the last step of automatic registration. It reads the session number, the credential and
 * the credentials mode from the launching intent, and the next-button callback starts a background
 * task. That task creates encrypted secrets from the PIN, bio PIN and init code, derives an OTP
 * from them and confirms the registration with it. On success it saves the secrets under the
 * inherited serial number, stores the PIN in the application object, opens the main tab screen
 * unless the activity is paused, and finishes registration. The isPaused flag, flipped by onPause
 * and onResume, ties the lifecycle to that completion path.
 */
package token.core.activity.registration.automatic;

import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import java.io.IOException;

import token.core.Secrets;
import token.core.TokenApplication;
import token.core.activity.BaseRegistrationActivity;
import token.core.activity.registration.BaseCreatePinActivity;
import token.core.helper.AutomaticRegistrationHelper;
import token.core.helper.CredentialsMode;
import token.core.helper.OTPHelper;

public class CreatePinActivity extends BaseCreatePinActivity {

	@Inject
	protected AutomaticRegistrationHelper registrationHelper;
	@Inject
	protected OTPHelper otpHelper;

	protected String sessionNumber;
	protected String credentials;
	protected CredentialsMode credentialsMode;

	public static final String SESSION_NUMBER = "SESSION_NUMBER";
	public static final String CREDENTIALS = "CREDENTIALS";
	public static final String CREDENTIALS_MODE = "CREDENTIALS_MODE";
	private boolean isPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These keys match the ones EnterCredentialsActivity.onVerifyCredentialsSuccess writes; an
		// absent extra leaves its field null.
		this.sessionNumber = getIntent().getStringExtra(SESSION_NUMBER);
		this.credentials = getIntent().getStringExtra(CREDENTIALS);
		this.credentialsMode = (CredentialsMode) getIntent().getSerializableExtra(
				CREDENTIALS_MODE);
	}

	@Override
	public void onNextBtnClick(String pin, String bioPin, String initCode) {
		new CreateSecretsTask(sessionNumber, pin, bioPin, initCode).execute();
	}

	protected void onCreateSecretsSuccess(String encryptedSecrets, String pin)
			throws IOException {
		((TokenApplication) getApplicationContext())
				.setPin(pin.toCharArray());
		// When the task completes while paused, no main screen is started, but finishRegistration
		// still runs, so registration ends either way.
		if (!isPaused) {
			Intent i = new Intent(this, screenManager.getMainTabActivity());
			// The main screen receives the wait time reported by otpHelper under
			// REGISTRATION_DELAY.
			i.putExtra("REGISTRATION_DELAY", otpHelper.getTimeToWaitForOTP());
			startActivity(i);
		}

		finishRegistration();
	}

	protected class CreateSecretsTask extends BaseRegistrationActivity.BaseAsyncTask<String> {

		private final String sessionNumber;
		private final String pin;
		private final String bioPin;
		private final String initCode;

		public CreateSecretsTask(String sessionNumber, String pin, String bioPin,
				String initCode) {
			this.sessionNumber = sessionNumber;
			this.pin = pin;
			this.bioPin = bioPin;
			this.initCode = initCode;
		}

		@Override
		public String call() throws Exception {
			// The order matters: the OTP is computed from the freshly created secrets and the PIN,
			// and confirmation needs that OTP, so an exception at any step ends call before the
			// secrets are returned.
			String encryptedSecrets = registrationHelper.createSecrets(pin, bioPin,
					initCode, sessionNumber);
			String otp = otpHelper.createOtp(encryptedSecrets, pin.toCharArray());
			registrationHelper.confirmRegistration(otp, sessionNumber, credentialsMode,
					credentials);
			return encryptedSecrets;
		}

		@Override
		protected void onSuccess(String encryptedSecrets) throws Exception {
			// The secrets are persisted before the PIN is set and navigation happens; the
			// isRegistered checks in the other registration screens treat a successful
			// retrieveSecrets as registered.
			Secrets secrets = new Secrets();
			secrets.setSecrets(encryptedSecrets);
			secrets.setSerialNumber(serialNumber);
			secretsHelper.saveSecrets(secrets);
			onCreateSecretsSuccess(encryptedSecrets, pin);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

}
