/*
 * Accepts a numeric registration code entered through the custom keypad. It sends the trimmed code
 * to AutomaticRegistrationHelper.verifyCredentials in a background task, together with the
 * registration mode taken from the intent. On success it forwards the session number, init code
 * and serial number from the returned map, along with NUMERIC_CODE as the credentials mode and the
 * code itself, to the automatic-registration PIN screen.
 */
package token.cidway.activity.registration.automatic;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.Map;

import token.cidway.Secrets;
import token.cidway.helper.AutomaticRegistrationHelper;
import token.cidway.helper.SecretsHelper;
import token.core.R;
import token.core.activity.BaseRegistrationActivity;
import token.core.helper.CredentialsMode;
import token.core.widget.KeypadView;

public class EnterNumericCodeActivity extends BaseRegistrationActivity
        implements KeypadView.OnKeyPressListener {

    protected TextView numericCodeTextView;

    /**
     * Intent extra key read in onCreate. It holds the same string as
     * EnterUserPasswordActivity.REGISTRATION_MODE, which EnterServerUrlActivity uses when it
     * starts this screen.
     */
    public final static String REGISTRATION_MODE = "REGISTRATION_MODE";

    @Inject
    protected SecretsHelper secretsHelper;
    @Inject
    private AutomaticRegistrationHelper registrationHelper;

    private KeypadView keypad;
    /**
     * Defaults to 0 when the intent has no REGISTRATION_MODE extra.
     */
    private int registrationMode;

    public void onNextBtnClick(View view) {
        // Trims first, so a code made only of whitespace counts as empty.
        if (numericCodeTextView.getText().toString().trim().length() == 0) {
            createMessageDialog(getString(R.string.alert_dialog_error_title),
                    getString(R.string.error_numeric_code_empty)).show();
        } else {
            String numericCode = numericCodeTextView.getText().toString().trim();
            new VerifyCredentialsTask(numericCode).execute();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // While the keypad is visible, Back only hides it; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && keypad.getVisibility() == View.VISIBLE) {
            keypad.hide();
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }

        return processed;
    }

    @Override
    public void onKeyPress(KeypadView.Key key) {
        switch (key.getCode()) {
            case KeyEvent.KEYCODE_DEL:
                // DEL removes the last character and does nothing on an empty field.
                if(numericCodeTextView.getText().length() > 0){
                    numericCodeTextView.setText(numericCodeTextView.getText().subSequence(0, numericCodeTextView.getText().length() - 1));
                }
                break;
            case KeyEvent.KEYCODE_CLEAR:
                // Unlike the PIN screen, keypad presses here only edit the text; no random digits
                // are collected.
                numericCodeTextView.setText("");
                break;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Maps the key code to its digit character and appends it as a one-character
                // string.
                numericCodeTextView.append(String.valueOf(KeypadView.CharacterMap.getValue(key.getCode()).charValue()));
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(token.cidway.R.layout.activities_registration_enter_numeric_code);
        keypad = (KeypadView) findViewById(R.id.keypad);
        numericCodeTextView = (TextView) findViewById(R.id.numericCodeTextView);
        keypad.addOnKeyPressListener(this);
        registrationMode = getIntent().getIntExtra(REGISTRATION_MODE, 0);
        numericCodeTextView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypad.show();
                }
                // Returns false so the TextView still processes the touch itself. This differs
                // from the PIN screen, where touches are consumed and focus is requested by hand.
                return false;
            }
        });
        numericCodeTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The keypad also appears when focus arrives without a touch.
                    keypad.show();
                }
            }
        });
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
     * Runs the verification call through BaseAsyncTask and keeps the code so it can be forwarded
     * on success.
     */
    private class VerifyCredentialsTask extends BaseAsyncTask<Map<String, String>> {

        private String numericCode;

        public VerifyCredentialsTask(String numericCode) {
            this.numericCode = numericCode;
        }

        @Override
        public Map<String, String> call() throws Exception {
            // Sends the registration mode read at creation together with the trimmed code.
            return registrationHelper.verifyCredentials(registrationMode, numericCode);
        }

        @Override
        protected void onSuccess(Map<String, String> result) throws Exception {
            onVerifyCredentialsSuccess(result, numericCode);
        }
    }

    protected void onVerifyCredentialsSuccess(Map<String, String> result, String numericCode) {
        Intent i = new Intent(this, screenManager.getAutoRegCreatePinActivity());
        // The map is read using the extra keys as lookup keys. Any key missing from the map
        // becomes a null extra.
        i.putExtra(CreatePinActivity.SESSION_NUMBER, result.get(CreatePinActivity.SESSION_NUMBER));
        i.putExtra(CreatePinActivity.INIT_CODE, result.get(CreatePinActivity.INIT_CODE));
        i.putExtra(CreatePinActivity.SERIAL_NUMBER, result.get(CreatePinActivity.SERIAL_NUMBER));
        i.putExtra(CreatePinActivity.CREDENTIALS_MODE, CredentialsMode.NUMERIC_CODE);
        // The code was already trimmed in onNextBtnClick, so this trim has no further effect on
        // it.
        i.putExtra(CreatePinActivity.CREDENTIALS, numericCode.trim());
        startActivity(i);
    }
}
