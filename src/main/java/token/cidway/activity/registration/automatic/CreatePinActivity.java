/*
 * Finishes automatic registration once the base class has confirmed the PIN. A background task
 * asks AutomaticRegistrationHelper to create encrypted secrets, derives an OTP from them and the
 * PIN through OTPHelper, and confirms the registration using the session number, credentials mode
 * and credentials taken from the intent. On success the secrets are saved with the serial number
 * and the PIN is handed to the application and then overwritten. The main tab screen opens only if
 * the activity is not paused.
 */
package token.cidway.activity.registration.automatic;

import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import java.io.IOException;

import token.cidway.CidwayApplication;
import token.cidway.Secrets;
import token.cidway.activity.registration.BaseCreatePinActivity;
import token.cidway.helper.AutomaticRegistrationHelper;
import token.cidway.helper.OTPHelper;
import token.core.activity.BaseRegistrationActivity;
import token.core.helper.CredentialsMode;

public class CreatePinActivity extends BaseCreatePinActivity {

    /**
     * Intent extra keys. The credentials screens fill these in, and onCreate reads them back.
     */
    public final static String CREDENTIALS_MODE = "CREDENTIALS_MODE";
    public static final String CREDENTIALS = "CREDENTIALS";
    public final static String SESSION_NUMBER = "SESSION_NUMBER";

    @Inject
    protected OTPHelper otpHelper;
    @Inject
    protected AutomaticRegistrationHelper registrationHelper;

    protected String credentials;
    protected CredentialsMode credentialsMode;
    protected String sessionNumber;

    /**
     * Set in onPause and cleared in onResume. onCreateSecretsSuccess uses it to decide whether to
     * start the next screen.
     */
    private boolean isPaused;

    @Override
    public void onNextBtnClick(byte[] pin, String bioPin, String initCode) {
        // The task captures its own copy of the session number so that it runs with the values
        // present at submit time.
        new CreateSecretsTask(sessionNumber, pin, bioPin, initCode).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionNumber = getIntent().getStringExtra(SESSION_NUMBER);
        credentials = getIntent().getStringExtra(CREDENTIALS);
        credentialsMode = (CredentialsMode) getIntent().getSerializableExtra(CREDENTIALS_MODE);
    }

    protected class CreateSecretsTask extends BaseRegistrationActivity.BaseAsyncTask<byte[]> {

        private final String sessionNumber;
        private final byte[] pin;
        private final String bioPin;
        private final String initCode;

        public CreateSecretsTask(String sessionNumber, byte[] pin, String bioPin, String initCode) {
            this.sessionNumber = sessionNumber;
            this.pin = pin;
            this.bioPin = bioPin;
            this.initCode = initCode;
        }

        @Override
        public byte[] call() throws Exception {
            // The order is required: the OTP is computed from the secrets just created, and the
            // confirmation sends that OTP. Any exception stops the sequence before onSuccess runs.
            byte[] encryptedSecrets = registrationHelper.createSecrets(pin, bioPin, initCode, sessionNumber);
            String otp = otpHelper.createOtp(encryptedSecrets, pin);
            registrationHelper.confirmRegistration(otp, sessionNumber, credentialsMode, credentials);

            return encryptedSecrets;
        }

        @Override
        protected void onSuccess(byte[] encryptedSecrets) throws Exception {
            Secrets secrets = new Secrets();
            secrets.setSecrets(encryptedSecrets);
            secrets.setSerialNumber(serialNumber);
            // Saves the encrypted secrets together with the serial number from the intent;
            // isRegistered later tests for these.
            secretsHelper.saveSecrets(secrets);

            onCreateSecretsSuccess(encryptedSecrets, pin);
        }
    }

    protected void onCreateSecretsSuccess(byte[] encryptedSecrets, byte[] pin) throws IOException {
        ((CidwayApplication) getApplicationContext()).setPin(pin);
        // The PIN bytes are overwritten with random data immediately after being handed to the
        // application.
        RANDOM.nextBytes(pin);

        // When paused, the main screen is not started, but finishRegistration still runs.
        if (!isPaused) {
            Intent i = new Intent(this, screenManager.getMainTabActivity());
            i.putExtra("REGISTRATION_DELAY", otpHelper.getTimeToWaitForOTP());
            startActivity(i);
        }

        finishRegistration();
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
