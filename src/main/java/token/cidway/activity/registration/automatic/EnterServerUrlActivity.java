/*
 * Takes the registration server address, with the field prefilled with the configured protocol
 * text. Input that is empty or still only that prefix is rejected. Otherwise the trimmed input
 * plus the configured network file path is set as the registration URL, and a background task
 * calls verifyRegistrationMode. The returned mode is passed to a credentials screen chosen by the
 * configured credentials mode: numeric code, username and password, or a selection screen when the
 * mode is unset or not one of those two.
 */
package token.cidway.activity.registration.automatic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;

import java.io.IOException;

import token.cidway.CidwayScreenManager;
import token.cidway.Secrets;
import token.cidway.helper.AutomaticRegistrationHelper;
import token.cidway.helper.SecretsHelper;
import token.core.R;
import token.core.activity.BaseRegistrationActivity;
import token.core.helper.CredentialsMode;

public class EnterServerUrlActivity extends BaseRegistrationActivity {

    @Inject
    private AutomaticRegistrationHelper registrationHelper;
    @Inject
    protected SecretsHelper secretsHelper;

    protected EditText serverUrlEditText;

    public void onNextBtnClick(View view) {
        if(serverUrlEditText.getText().toString().trim().length() == 0
                || serverUrlEditText.getText().toString().trim().equals(configuration.getRegistrationProtocol().trim())){
            createMessageDialog(getString(R.string.alert_dialog_error_title),
                    getString(R.string.error_server_url_empty)).show();
        }else{
            // Builds the URL as trimmed input followed by the network file path, then starts
            // verification. The helper must hold this URL before the task calls it.
            registrationHelper.setRegistrationUrl(serverUrlEditText.getText().toString().trim() + configuration.getNetworkURLFilePath());
            new VerifyRegistrationModeTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_registration_enter_server_url);

        serverUrlEditText = (EditText) findViewById(R.id.serverUrlEditText);
        // Prefills the field with the protocol text so the user types only the remainder of the
        // address.
        serverUrlEditText.append(configuration.getRegistrationProtocol());
    }

    private class VerifyRegistrationModeTask extends BaseAsyncTask<Integer> {

        @Override
        public Integer call() throws Exception {
            // Boxes the mode into an Integer to fit the task's result type; onSuccess unboxes it
            // again.
            return Integer.valueOf(registrationHelper.verifyRegistrationMode());
        }

        @Override
        protected void onSuccess(Integer registrationMode) throws Exception {
            onVerifyRegistrationModeSuccess(registrationMode);
        }
    }

    protected void onVerifyRegistrationModeSuccess(int registrationMode) {
        // fromString can yield null, which routes to the selection screen in the same way as any
        // mode not matched below.
        CredentialsMode credentialsMode = CredentialsMode.fromString(configuration.getCredentialsMode());

        Intent i;
        // The cast requires screenManager to be a CidwayScreenManager, which supplies the three
        // credentials screens.
        CidwayScreenManager sm = (CidwayScreenManager) screenManager;

        if(credentialsMode == null){
            i = new Intent(this, sm.getSelectCredentialsModeActivity());
        }else{
            switch (credentialsMode){
                case NUMERIC_CODE:
                    i = new Intent(this, sm.getEnterNumericCodeActivity());
                    break;
                case USER_PASSWORD:
                    i = new Intent(this, sm.getEnterUserPasswordActivity());
                    break;
                default:
                    i = new Intent(this, sm.getSelectCredentialsModeActivity());
                    break;
            }
        }

        // Uses EnterUserPasswordActivity's key for every target. EnterNumericCodeActivity's key
        // holds the same string, so each target screen can read the value.
        i.putExtra(EnterUserPasswordActivity.REGISTRATION_MODE, registrationMode);
        startActivity(i);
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
}
