/*
 * Collects a username and password through the system keyboard and masks the password when
 * configuration asks for it. Both values go to AutomaticRegistrationHelper.verifyCredentials in a
 * background task, together with the registration mode from the intent. On success it starts the
 * automatic-registration PIN screen with the session number, init code and serial number from the
 * returned map, USER_PASSWORD as the credentials mode, and the username as the credentials.
 */
package token.cidway.activity.registration.automatic;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.Map;

import token.cidway.Secrets;
import token.cidway.helper.AutomaticRegistrationHelper;
import token.cidway.helper.SecretsHelper;
import token.core.R;
import token.core.activity.BaseRegistrationActivity;
import token.core.helper.CredentialsMode;

public class EnterUserPasswordActivity extends BaseRegistrationActivity {

    /**
     * Intent extra key read in onCreate. EnterServerUrlActivity uses this constant when it
     * forwards the registration mode.
     */
    public final static String REGISTRATION_MODE = "REGISTRATION_MODE";

    private EditText usernameTextView;
    private EditText passwordTextView;

    @Inject
    protected SecretsHelper secretsHelper;
    @Inject
    private AutomaticRegistrationHelper registrationHelper;

    /**
     * Defaults to 0 when the intent has no REGISTRATION_MODE extra.
     */
    private int registrationMode;

    public void onNextBtnClick(View view) {
        // The inputs are not trimmed, so a single space counts as filled in. The numeric-code
        // screen treats whitespace differently.
        if (usernameTextView.getText().toString().length() == 0 || passwordTextView.getText().toString().length() == 0) {
            createMessageDialog(getString(R.string.alert_dialog_error_title),
                    getString(R.string.error_username_password_empty)).show();
        } else {
            new VerifyCredentialsTask(usernameTextView.getText().toString(), passwordTextView.getText().toString()).execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(token.cidway.R.layout.activities_registration_enter_user_password);
        usernameTextView = (EditText) findViewById(token.cidway.R.id.usernameTextView);
        passwordTextView = (EditText) findViewById(token.cidway.R.id.passwordTextView);
        registrationMode = getIntent().getIntExtra(REGISTRATION_MODE, 0);

        if (configuration.usePasswordMask()) {
            // Sets both the password input type and the dot transformation, so the field both
            // behaves as a password and is displayed masked.
            passwordTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    protected boolean isRegistered() {
        // Registered means the stored secrets load without an IOException; the loaded object is
        // sanitized and then discarded.
        boolean isRegistered = false;

        try {
            Secrets secrets = secretsHelper.retrieveSecrets();
            secrets.sanitize();
            isRegistered = true;
        } catch (IOException e) {
        }

        return isRegistered;
    }

    /**
     * Keeps both values so that call() can send them; onSuccess forwards only the username.
     */
    private class VerifyCredentialsTask extends BaseAsyncTask<Map<String, String>> {

        private String username;
        private String password;

        public VerifyCredentialsTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public Map<String, String> call() throws Exception {
            // Sends the registration mode read at creation with the untrimmed username and
            // password.
            return registrationHelper.verifyCredentials(registrationMode, username, password);
        }

        @Override
        protected void onSuccess(Map<String, String> result) throws Exception {
            // Only the username is passed on. The PIN screen receives it as CREDENTIALS for the
            // final confirmation.
            onVerifyCredentialsSuccess(result, username);
        }
    }

    protected void onVerifyCredentialsSuccess(Map<String, String> result, String credentials) {
        Intent i = new Intent(this, screenManager.getAutoRegCreatePinActivity());
        // The map is read using the extra keys as lookup keys. Any key missing from the map
        // becomes a null extra.
        i.putExtra(CreatePinActivity.SESSION_NUMBER, result.get(CreatePinActivity.SESSION_NUMBER));
        i.putExtra(CreatePinActivity.INIT_CODE, result.get(CreatePinActivity.INIT_CODE));
        i.putExtra(CreatePinActivity.SERIAL_NUMBER, result.get(CreatePinActivity.SERIAL_NUMBER));
        i.putExtra(CreatePinActivity.CREDENTIALS_MODE, CredentialsMode.USER_PASSWORD);
        // Here the credentials extra holds the username, whereas the numeric-code screen sends the
        // code itself.
        i.putExtra(CreatePinActivity.CREDENTIALS, credentials);
        startActivity(i);
    }
}
