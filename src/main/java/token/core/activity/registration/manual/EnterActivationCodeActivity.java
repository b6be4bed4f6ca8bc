/*
 * This is the last step of manual registration. onCreate reads the serial number, registration
 * code, encrypted secrets and PIN from the launching intent and shows the formatted registration
 * code. The user types an activation code on a custom keypad. onNextBtnClick passes that code, the
 * PIN and the encrypted secrets to the helper for verification. If they are accepted, it stores
 * the secrets with the serial number, records the PIN in the application object and opens the main
 * tab screen. onCreate must run before the other handlers, because they use the views and extras
 * it sets.
 */
package token.core.activity.registration.manual;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;

import token.core.R;
import token.core.Secrets;
import token.core.TokenApplication;
import token.core.activity.BaseRegistrationActivity;
import token.core.exception.RegistrationException;
import token.core.helper.ManualRegistrationHelper;
import token.core.helper.SecretsHelper;
import token.core.widget.KeypadView;

public class EnterActivationCodeActivity extends BaseRegistrationActivity implements KeypadView.OnKeyPressListener  {

    @Inject
    private ManualRegistrationHelper registrationHelper;
    
    private KeypadView keypad;
    private TextView activationCodeView;
    private TextView registrationCodeView;
    /**
     * The next four fields are filled once in onCreate from intent extras and are not changed
     * after that.
     */
    private String encryptedSecrets;
    private String serialNumber;
    private String registrationCode;
    private char[] pin;
    /**
     * Extra keys shared with the PIN-creation screen, which fills the bundle with these same
     * names.
     */
    public static String SERIAL_NUMBER = "SERIAL_NUMBER";
    public static String REGISTRATION_CODE = "REGISTRATION_CODE";
    public static String PIN = "PIN";
    public static final String ENCRYPTED_SECRETS = "ENCRYPTED_SECRETS";
    @Inject
    protected SecretsHelper secretsHelper;

    public void onNextBtnClick(View view) throws IOException {
        // The empty check uses trimmed text, so input made only of spaces counts as empty and gets
        // an error dialog.
        if (activationCodeView.getText().toString().trim().length() == 0) {
            createMessageDialog(getString(R.string.alert_dialog_error_title),
                                getString(R.string.error_empty_activation_code)).show();
        }
        else {
            try {
                // Verification comes first, so when it throws, nothing is stored and the screen
                // stays open.
                registrationHelper.verifyActivationCode(activationCodeView.getText().toString().trim(), String.valueOf(pin), encryptedSecrets);
                // A fresh Secrets object is filled with the still-encrypted blob and the serial
                // number, then saved.
                Secrets secrets = new Secrets();
                secrets.setSecrets(encryptedSecrets);
                secrets.setSerialNumber(serialNumber);
                secretsHelper.saveSecrets(secrets);
                ((TokenApplication) getApplicationContext()).setPin(pin);
                // Navigation happens only after the save and the PIN assignment, so the main
                // screen starts with both in place.
                Intent i = new Intent(this, screenManager.getMainTabActivity());
                startActivity(i);
            }
            catch(RegistrationException exception) {
                onRegistrationException(exception);
            }

        }
    }

    /**
     * Back closes an open keypad first and reports the key as handled. When the keypad is not
     * visible, Back falls through to the normal behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && keypad.getVisibility() == View.VISIBLE) {
            keypad.hide();
            result = true;
        }
        else result = super.onKeyDown(keyCode, event);
        return result;
    }

    /**
     * Key 0 to 9 appends its mapped character, CLEAR empties the field and DEL removes the last
     * character. For example, typing 4, 2 and then DEL leaves "4". Any other key is ignored.
     */
    @Override
    public void onKeyPress(KeypadView.Key key) {
        switch (key.getCode()) {
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_0:
                activationCodeView.append(String.valueOf(KeypadView.CharacterMap.getValue(key.getCode())));
                break;
            case KeyEvent.KEYCODE_CLEAR:
                activationCodeView.setText("");
                break;
            case KeyEvent.KEYCODE_DEL:
                // The length check keeps DEL on an empty field from calling subSequence(0, -1).
                if (activationCodeView.getText().length() > 0) {
                    activationCodeView.setText(activationCodeView.getText().subSequence(0, activationCodeView.getText().length() - 1));
                }
                break;
            default: ;
        }

    }

    /**
     * Reports registered only when stored secrets can be read without an IOException. Any other
     * exception is not caught here.
     */
    @Override
    protected boolean isRegistered() {
        boolean isRegistered = false;
        try {
           secretsHelper.retrieveSecrets();
           isRegistered = true;
        }
        catch (IOException e) {
        
        }
        return isRegistered;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_registration_enter_activation_code);
        keypad = (KeypadView) findViewById(R.id.keypad);
        activationCodeView = (TextView) findViewById(R.id.activationCodeView);
        registrationCodeView = (TextView) findViewById(R.id.registrationCodeView);
        keypad.addOnKeyPressListener(this);
        encryptedSecrets = getIntent().getStringExtra(ENCRYPTED_SECRETS);
        serialNumber = getIntent().getStringExtra(SERIAL_NUMBER);
        registrationCode = getIntent().getStringExtra(REGISTRATION_CODE);
        pin = getIntent().getCharArrayExtra(PIN);
        registrationCodeView.setText(registrationHelper.formatRegistrationCode(registrationCode));

        activationCodeView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.requestFocus();
                    keypad.show();
                }
                // Returning false lets the touch continue to the view's own handling after the
                // keypad is shown.
                return false;
            }
        });

        // Shows the keypad when the field gains focus by means other than touch, such as
        // requestFocus.
        activationCodeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    keypad.show();
                }
            }
        });
    }

}
