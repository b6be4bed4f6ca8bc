package token.cidway.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.inject.Inject;

import java.util.Random;

import token.cidway.CidwayApplication;
import token.cidway.helper.PinHelper;
import token.cidway.widget.SecureTextView;
import token.core.R;
import token.core.activity.BaseActivity;
import token.core.exception.ErrorCodeMessageMap;
import token.core.exception.IllegalPinException;
import token.core.widget.KeypadView;

/**
 * PIN entry screen that uses its own keypad instead of the system soft keyboard. A valid PIN is
 * stored on the application before the main tab screen opens.
 */
public class EnterPinActivity extends BaseActivity implements
        KeypadView.OnKeyPressListener {
    protected KeypadView keypad;
    protected SecureTextView pinView;
    protected Button nextBtn;

    // used to overwrite the PIN bytes after use
    private static final Random RANDOM = new Random();

    @Inject
    protected PinHelper pinHelper;
    @Inject
    protected ErrorCodeMessageMap errorCodeMessageMap;

    /**
     * An empty field shows an error dialog and leaves the field as it is. Exceptions other than
     * IllegalPinException propagate to the caller.
     */
    public void onNextBtnClick(View v) throws Exception {
        try {
            if (pinView.getTextLength() == 0) {
                createMessageDialog(
                		this.getString(R.string.alert_dialog_error_title),
                		this.getString(R.string.error_pin_entries_empty))
                    	.show();
            } else {
                byte[] pin = pinView.getTextAsByteArray();
                // If this throws, the PIN is never stored, and the catch below clears the field.
                pinHelper.checkPinLength(pin); // may raise IllegalPinException
                ((CidwayApplication) this.getApplicationContext()).setPin(pin);

                // erase the PIN by overwriting it
                RANDOM.nextBytes(pin);

                final Intent i = new Intent(this,
                        this.screenManager.getMainTabActivity());
                startActivity(i);
            }
        } catch (IllegalPinException e) { // Due to wrong pin/puk code from keyboard
            this.createMessageDialog(
                this.getString(R.string.alert_dialog_error_title),
                this.errorCodeMessageMap.getMessage(this, e))
            .show();
            // The rejected entry is cleared so the user starts again from an empty field.
            pinView.clearText();
        }

    }

    public void onKeyPress(KeypadView.Key key) {
        switch (key.getCode()) {
        // Digit codes are turned into a character through CharacterMap, and that character is
        // appended as a single byte. Codes not listed here are ignored.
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
            pinView.append((byte) KeypadView.CharacterMap.getValue(key.getCode()).charValue());
            break;

        case KeyEvent.KEYCODE_DEL:
            pinView.deleteText();
            break;

        case KeyEvent.KEYCODE_CLEAR:
            pinView.clearText();
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // handle back button press
        if (keyCode == KeyEvent.KEYCODE_BACK
                && keypad.getVisibility() == View.VISIBLE) {
            // hide the keypad, then consume the event, so that no
            // further action is performed here
            keypad.hide();
            // A second back press, with the keypad hidden, goes on to the default handling.
            consumed = true;
        }

        if (!consumed) {
            return super.onKeyDown(keyCode, event); // forward to parent
        } else {
            return true; // consume
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_enter_pin);

        pinView = (SecureTextView) this.findViewById(R.id.pinView);
        keypad = (KeypadView) this.findViewById(R.id.keypad);
        nextBtn = (Button) this.findViewById(R.id.nextBtn);

        keypad.addOnKeyPressListener(this);

        // avoid default soft keyboard
        pinView.setKeyListener(null);
        pinView.setCursorVisible(false);

        // the keyboard is only made visible, when the user wants to
        // enter a pin
        pinView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch, so the view's own touch handling never runs.
            // Only ACTION_DOWN requests focus and shows the keypad.
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.requestFocus();
                    keypad.show();
                }
                return true;
            }
        });

        // Focus gained in any other way, such as the request in onResume, also shows the keypad.
        pinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    keypad.show();
                }
            }
        });
        
        // If the config says the PIN is to be masked
        // then lets do it.
        if (configuration.usePinMask()) {
        	pinView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Through the focus listener, this shows the keypad when the screen returns.
        pinView.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // hide pin immediately
        pinView.clearText();
    }

}
