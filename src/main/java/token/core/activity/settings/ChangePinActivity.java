/*
 * Lets a registered user change the PIN. The old and new PINs are each entered twice through a
 * custom keypad, because the system keyboard is disabled on all four fields. onNextBtnClick checks
 * that all four fields are filled and that both pairs match, then validates both PINs. After that
 * it re-encrypts the stored secrets from the old PIN to the new one, saves them and records the
 * new PIN in the application object. While the keypad is showing, the logo and tabs are hidden so
 * the keypad has room; they return when it hides. Touch and focus listeners set focusedPinView,
 * which receives every keypad press.
 */
package token.core.activity.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;

import token.core.R;
import token.core.Secrets;
import token.core.TokenApplication;
import token.core.activity.BaseActivity;
import token.core.exception.ErrorCodeMessageMap;
import token.core.exception.IllegalPinException;
import token.core.helper.PinHelper;
import token.core.helper.SecretsHelper;
import token.core.widget.KeypadView;

public class ChangePinActivity extends BaseActivity implements KeypadView.OnKeyPressListener,
                                                        KeypadView.OnVisibilityChangeListener {
    private TextView oldPinView;
    private TextView confirmOldPinView;
    private TextView newPinView;
    private TextView confirmNewPinView;
    /**
     * The PIN field that receives keypad input. The touch and focus listeners set it and
     * onKeyPress writes to it.
     */
    private TextView focusedPinView;
    private KeypadView keypad;
    private ImageView screen_logo;

    @Inject
    private PinHelper pinHelper;
    @Inject
    protected SecretsHelper secretsHelper;
    @Inject
    protected ErrorCodeMessageMap errorCodeMessageMap;
    
    public void onNextBtnClick(View view) throws IOException {
        // All four fields are compared after trimming, so a field holding only spaces is treated
        // as empty.
        if (oldPinView.getText().toString().trim().length() == 0 ||
            confirmOldPinView.getText().toString().trim().length() == 0 ||
            newPinView.getText().toString().trim().length() == 0 ||
            confirmNewPinView.getText().toString().trim().length() == 0) {

             createMessageDialog(getString(R.string.alert_dialog_error_title),
                                 getString(R.string.error_pin_entries_empty)).show();
        }
        else if (!(oldPinView.getText().toString().trim().equals(confirmOldPinView.getText().toString().trim())) ||
            !(newPinView.getText().toString().trim().equals(confirmNewPinView.getText().toString().trim()))) {
            createMessageDialog(getString(R.string.alert_dialog_error_title),
                                getString(R.string.error_pin_entries_do_not_match),
                                new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing the mismatch dialog clears every field. Focusing the old-PIN
                    // field then triggers its focus listener, which reopens the keypad for a fresh
                    // start.
                    oldPinView.setText("");
                    confirmOldPinView.setText(""); 
                    newPinView.setText("");
                    confirmNewPinView.setText(""); 
                    oldPinView.requestFocus();
                }
            }).show();
        }
        else {
            try {
                // Both PINs are validated before the stored secrets are read or changed, so an
                // invalid PIN leaves the stored data as it was.
                pinHelper.checkPin(oldPinView.getText().toString().trim());
                pinHelper.checkPin(newPinView.getText().toString().trim());

                // An IOException from reading or saving secrets is not caught here; it propagates
                // out of onNextBtnClick.
                Secrets secrets = secretsHelper.retrieveSecrets();
                // changePin takes the currently stored encrypted secrets and the old and new PINs,
                // and its result replaces the secrets before the save.
                secrets.setSecrets(pinHelper.changePin(oldPinView.getText().toString().trim(),
                                                       newPinView.getText().toString().trim(),
                                                       secrets.getSecrets()));
                secretsHelper.saveSecrets(secrets);
                ((TokenApplication) getApplicationContext()).setPin(newPinView.getText().toString().trim().toCharArray());
                createMessageDialog(getString(R.string.change_pin_success)).show();
                // The keypad is hidden and the tabs shown again before going back, so the previous
                // screen is not left with the tabs hidden.
                keypad.hide();
                showTabs();
                back();
            }
            catch (IllegalPinException e) {
                // The message is looked up from the exception through the error-code map. The
                // dialog's button clears all fields, just as the mismatch case does.
                createMessageDialog(getString(R.string.alert_dialog_error_title),
                                    errorCodeMessageMap.getMessage(this, e),
                                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    oldPinView.setText("");
                    confirmOldPinView.setText("");
                    newPinView.setText("");
                    confirmNewPinView.setText("");
                    oldPinView.requestFocus();
                }
            }).show();
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // When the keypad is open, Back only closes it; otherwise the key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && keypad.getVisibility() == View.VISIBLE) {
            keypad.hide();
            result = true;
        }
        else result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public void onKeyPress(KeypadView.Key key) {
        // Digits 0 to 9 append their mapped character to the focused PIN field, CLEAR empties it
        // and DEL removes its last character. Other keys are ignored.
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
            focusedPinView.append(String.valueOf(KeypadView.CharacterMap.getValue(key.getCode())));
            break;
        case KeyEvent.KEYCODE_CLEAR:
            focusedPinView.setText("");
            break;
        case KeyEvent.KEYCODE_DEL:
            // Skips DEL on an empty field, where length - 1 would be -1.
            if (focusedPinView.getText().length() > 0) {
                focusedPinView.setText(focusedPinView.getText().subSequence(0, focusedPinView.getText().length() - 1));
            }
            break;
        default: ;
        }

    }
    
    @Override
    public void onVisibilityChange(int visibility) {
        // Called when the keypad's visibility changes. VISIBLE hides the logo and tabs; INVISIBLE
        // and GONE restore them. Other values change nothing.
        switch (visibility) {
        case View.VISIBLE:
            screen_logo.setVisibility(View.GONE);
            hideTabs();
            break;
        case View.INVISIBLE:
        case View.GONE:
            screen_logo.setVisibility(View.VISIBLE);
            showTabs();
            break;
        default:;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_settings_change_pin);
        newPinView = (TextView) findViewById(R.id.newPinView);
        confirmNewPinView = (TextView) findViewById(R.id.confirmNewPinView);
        oldPinView = (TextView) findViewById(R.id.oldPinView);
        confirmOldPinView = (TextView) findViewById(R.id.confirmOldPinView);
        keypad = (KeypadView) findViewById(R.id.keypad);
        screen_logo = (ImageView) findViewById(R.id.screen_logo);
        keypad.addOnKeyPressListener(this);
        keypad.addOnVisibilityChangeListener(this);
        // Removing the key listeners stops hardware or system keyboard input, so text can come
        // only from onKeyPress.
        newPinView.setKeyListener(null);
        confirmNewPinView.setKeyListener(null);
        oldPinView.setKeyListener(null);
        confirmOldPinView.setKeyListener(null);
        newPinView.setCursorVisible(false);
        confirmNewPinView.setCursorVisible(false);
        oldPinView.setCursorVisible(false);
        confirmOldPinView.setCursorVisible(false);
        
        // When the configuration asks for masking, all four fields show their characters as
        // password dots; the text they hold is unchanged.
        if (configuration.usePinMask()) {
            newPinView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmNewPinView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            oldPinView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmOldPinView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // These touch listeners return true and so consume the touch, which keeps the view's own
        // touch handling from running. The field is focused, marked as the target and the keypad
        // is shown.
        newPinView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    focusedPinView = (TextView) view;
                    focusedPinView.requestFocus();
                    keypad.show();
                }
                return true;
            }
        });
        
        confirmNewPinView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    focusedPinView = (TextView) view;
                    focusedPinView.requestFocus();
                    keypad.show();
                }
                return true;
            }
        });
        
        // Covers focus that arrives without a touch, such as the requestFocus calls in the error
        // dialogs, by retargeting input and showing the keypad.
        newPinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedPinView = (TextView) view;
                    keypad.show();
                }
            }
        });

        confirmNewPinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedPinView = (TextView) view;
                    keypad.show();
                }
            }
        });
        
        oldPinView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    focusedPinView = (TextView) view;
                    focusedPinView.requestFocus();
                    keypad.show();
                }
                return true;
            }
        });
        
        confirmOldPinView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    focusedPinView = (TextView) view;
                    focusedPinView.requestFocus();
                    keypad.show();
                }
                return true;
            }
        });
        
        oldPinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedPinView = (TextView) view;
                    keypad.show();
                }
            }
        });

        confirmOldPinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedPinView = (TextView) view;
                    keypad.show();
                }
            }
        });

    }

}
