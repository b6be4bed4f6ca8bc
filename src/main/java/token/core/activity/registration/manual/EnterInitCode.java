/*
 * This is the first step of manual registration. It collects an init code split across three
 * fields, which are typed on a custom keypad. Touching or focusing a field makes it the target for
 * keypad input and shows the keypad. On next, the three trimmed parts are joined and checked by
 * the registration helper. The serial number it returns and the joined code are passed on to the
 * PIN-creation screen. Back hides an open keypad before it leaves the screen.
 */
package token.core.activity.registration.manual;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;

import token.core.R;
import token.core.activity.BaseRegistrationActivity;
import token.core.exception.RegistrationException;
import token.core.helper.ManualRegistrationHelper;
import token.core.helper.SecretsHelper;
import token.core.widget.KeypadView;

public class EnterInitCode extends BaseRegistrationActivity implements KeypadView.OnKeyPressListener {

    @Inject
    private ManualRegistrationHelper registrationHelper;
    
    private KeypadView keypad;
    private TextView part1View;
    private TextView part2View;
    private TextView part3View;
    /**
     * Tracks the field that keypad presses write to. The touch and focus listeners of the three
     * parts set it; it is null until one of them fires.
     */
    private TextView focusedTextView;
    @Inject
    protected SecretsHelper secretsHelper;
    
    public void onNextBtnClick(View view) {
        
        // Only the first part is required to be non-empty; blank second or third parts just add
        // nothing to the joined code.
        if (part1View.getText().toString().trim().length() == 0) {
            createMessageDialog(getString(R.string.alert_dialog_error_title),
                    getString(R.string.error_empty_init_code)).show();
        }
        else {
            try {
                // Trimmed parts are joined in order, so "123", " 456" and "789" become
                // "123456789".
                String initCode = new StringBuffer(part1View.getText().toString().trim())
                        .append(part2View.getText().toString().trim())
                        .append(part3View.getText().toString().trim()).toString();
                // Throws RegistrationException for a rejected code; the catch below then leaves
                // the user on this screen.
                String serialNumber = registrationHelper.verifyInitCode(initCode);

                Bundle bundle = new Bundle();
                // These literal keys must match the extra names the PIN-creation screen reads.
                bundle.putString("SERIAL_NUMBER", serialNumber);
                bundle.putString("INIT_CODE", initCode);
                startActivity(screenManager.getManualRegCreatePinActivity(), bundle);
            }
            catch(RegistrationException exception) {
                onRegistrationException(exception);
            }

        }
    }

    @Override
    public void onKeyPress(KeypadView.Key key) {
        // Same digit, CLEAR and DEL handling as the activation-code screen, but applied to
        // whichever part was last touched or focused.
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
            focusedTextView.append(String.valueOf(KeypadView.CharacterMap.getValue(key.getCode())));
            break;
        case KeyEvent.KEYCODE_CLEAR:
            focusedTextView.setText("");
            break;
        case KeyEvent.KEYCODE_DEL:
            // Guards against trimming an empty field, which would call subSequence with a negative
            // end.
            if (focusedTextView.getText().length() > 0) {
                focusedTextView.setText(focusedTextView.getText().subSequence(0, focusedTextView.getText().length() - 1));
            }
            break;
        default: ;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back first closes the keypad if it is showing, and only otherwise goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && keypad.getVisibility() == View.VISIBLE) {
            keypad.hide();
            result = true;
        }
        else result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_registration_enter_init_code);
        keypad = (KeypadView) findViewById(R.id.keypad);
        part1View = (TextView) findViewById(R.id.part1View);
        part2View = (TextView) findViewById(R.id.part2View);
        part3View = (TextView) findViewById(R.id.part3View);
        keypad.addOnKeyPressListener(this);

        // Each part gets the same pair of listeners. Touch records the field, asks for focus and
        // shows the keypad. Focus does the same when focus arrives another way.
        part1View.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    focusedTextView = (TextView) view;
                    focusedTextView.requestFocus();
                    keypad.show();
                }
                // Returns false so the view still processes the touch normally after the target is
                // set.
                return false;
            }
        });

        part1View.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedTextView = (TextView) view;
                    keypad.show();
                }
            }
        });

        part2View.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    focusedTextView = (TextView) view;
                    focusedTextView.requestFocus();
                    keypad.show();
                }
                return false;
            }
        });

        part2View.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedTextView = (TextView) view;
                    keypad.show();
                }
            }
        });

        part3View.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    focusedTextView = (TextView) view;
                    focusedTextView.requestFocus();
                    keypad.show();
                }
                return false;
            }
        });

        part3View.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedTextView = (TextView) view;
                    keypad.show();
                }
            }
        });
    }

    @Override
    protected boolean isRegistered() {
        // Counts as registered only if the stored secrets can be read without an IOException.
        boolean isRegistered = false;
        try {
           secretsHelper.retrieveSecrets();
           isRegistered = true;
        }
        catch (IOException e) {
        
        }
        return isRegistered;
    }

}
