/*
 * Collects a new PIN twice through an on-screen keypad, checks that both entries match and pass
 * PinHelper.checkPin, then hands the PIN, a hex string and the init code to the subclass's
 * abstract onNextBtnClick. The hex string grows by one random digit on each keypad press, and on
 * submit it is combined with the device's last known location and padded with random digits. Key
 * presses edit whichever PIN field last gained focus; focusedTextView is set only by the focus
 * listeners that onCreate registers. After the comparison the confirmation bytes are overwritten
 * with random data, and onPause clears both fields.
 */
package token.cidway.activity.registration;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.inject.Inject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import token.cidway.Secrets;
import token.cidway.helper.PinHelper;
import token.cidway.helper.SecretsHelper;
import token.cidway.widget.SecureTextView;
import token.core.Constants;
import token.core.R;
import token.core.activity.BaseRegistrationActivity;
import token.core.exception.IllegalPinException;
import token.core.widget.KeypadView;

/**
 * Subclasses receive the confirmed PIN through onNextBtnClick(byte[], String, String) and decide
 * what registration step follows.
 */
public abstract class BaseCreatePinActivity extends BaseRegistrationActivity
        implements KeypadView.OnKeyPressListener {
    /**
     * Intent extra key; onCreate reads it into initCode, which is passed through to the subclass
     * on submit.
     */
    public final static String INIT_CODE = "INIT_CODE";
    /**
     * Intent extra key; onCreate reads it into serialNumber, which subclasses can use after
     * registration.
     */
    public final static String SERIAL_NUMBER = "SERIAL_NUMBER";

    /**
     * One shared generator serves two purposes: it supplies random hex digits for bioPin, and it
     * overwrites PIN byte arrays once they are no longer needed.
     */
    protected static final Random RANDOM = new SecureRandom();

    private KeypadView keypad;
    private SecureTextView pinTextView;
    private SecureTextView confirmPinTextView;
    /**
     * Stays null until one of the PIN fields gains focus, because only the focus listeners assign
     * it.
     */
    private SecureTextView focusedTextView;
    /**
     * Gains one random hex digit per keypad press until it reaches Constants.MAX_BIO_LENGTH, and
     * is read only when the PIN is submitted.
     */
    private StringBuilder bioPin = new StringBuilder();

    protected String initCode;
    protected String serialNumber;
    @Inject
    protected SecretsHelper secretsHelper;
    @Inject
    private PinHelper pinHelper;

    public final void onNextBtnClick(View view) {
        // If either field is empty, only an error dialog is shown and no bytes are read.
        if (pinTextView.getTextLength() == 0 || confirmPinTextView.getTextLength() == 0) {
            createMessageDialog(getString(R.string.alert_dialog_error_title),
                    getString(R.string.error_pin_entries_empty)).show();
        } else {
            byte[] pin = pinTextView.getTextAsByteArray();
            byte[] confirmPin = confirmPinTextView.getTextAsByteArray();

            // Compares the bytes. In both branches the confirmation copy is overwritten right
            // after this check, so only the pin array is carried forward.
            if(!Arrays.equals(pin, confirmPin)){
                RANDOM.nextBytes(confirmPin);
                createMessageDialog(
                        getString(R.string.alert_dialog_error_title),
                        getString(R.string.error_pin_entries_do_not_match),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Resets both fields and moves focus back to the first one, which
                                // makes it the target for the next key presses.
                                pinTextView.clearText();
                                confirmPinTextView.clearText();
                                pinTextView.requestFocus();
                            }
                        }).show();
            }else{
                RANDOM.nextBytes(confirmPin);

                try {
                    // Throws IllegalPinException when the PIN fails the helper's rules; the catch
                    // below shows the mapped error and resets the fields.
                    pinHelper.checkPin(pin);

                    Location location = getLastKnownLocation();
                    String locationString = "";
                    if(location != null){
                        double latitude = Math.abs(location.getLatitude());
                        double longitude = Math.abs(location.getLongitude());
                        // Drops the signs of the coordinates, concatenates their decimal strings
                        // and removes the dots. For example, 48.85 and 2.35 give "48.852.35",
                        // which becomes "4885235". Without a location the string stays empty.
                        locationString = ((latitude + "") + longitude).replace(".", "");
                    }

                    StringBuilder newBioPin = new StringBuilder();
                    // Reads bioPin as base 16 and the location string as base 10 (0 when empty),
                    // adds them and writes the sum back as hex. For example, bioPin "1f" (31) plus
                    // 4885235 is 4885266, written as "4a8a12".
                    newBioPin.append(new BigInteger(bioPin.toString(), 16).add(new BigInteger(locationString.length() > 0 ? locationString : "0", 10)).toString(16));
                    // Pads with random hex digits up to MAX_BIO_LENGTH. If the sum is already that
                    // long or longer, nothing is added and nothing is trimmed.
                    while (newBioPin.length() < Constants.MAX_BIO_LENGTH) {
                        newBioPin.append(Integer.toString(RANDOM.nextInt(16), 16));
                    }

                    // The pin array passes to the subclass here. It is the only copy still holding
                    // the entered PIN.
                    onNextBtnClick(pin, newBioPin.toString(), initCode);
                } catch (IllegalPinException e) {
                    createMessageDialog(getString(R.string.alert_dialog_error_title),
                            errorCodeMessageMap.getMessage(BaseCreatePinActivity.this, e),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    pinTextView.clearText();
                                    confirmPinTextView.clearText();
                                    pinTextView.requestFocus();
                                }
                            }).show();

                }
            }
        }

    }

    /**
     * Called only after both entries matched and checkPin accepted the PIN.
     */
    public abstract void onNextBtnClick(byte[] pin, String bioPin, String initCode);

    @Override
    public void onKeyPress(KeypadView.Key key) {
        // Appends a digit on every key press, including DEL and CLEAR, so the length of bioPin
        // tracks the number of presses until the cap.
        if (bioPin.length() < Constants.MAX_BIO_LENGTH) {
            bioPin.append(Integer.toString(RANDOM.nextInt(16), 16));
        }
        switch (key.getCode()) {
            case KeyEvent.KEYCODE_DEL:
                // DEL and CLEAR act only on the field that currently has focus.
                focusedTextView.deleteText();
                break;
            case KeyEvent.KEYCODE_CLEAR:
                focusedTextView.clearText();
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
                // Maps the key code to its digit character through CharacterMap and appends it as
                // one byte.
                focusedTextView.append((byte) KeypadView.CharacterMap.getValue(key.getCode()).charValue());
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;

        // While the keypad is visible, Back only hides the keypad; a second Back goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && keypad.getVisibility() == View.VISIBLE) {
            keypad.hide();
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }

        return processed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_registration_create_pin);

        keypad = (KeypadView) findViewById(R.id.keypad);
        pinTextView = (SecureTextView) findViewById(R.id.pinTextView);
        confirmPinTextView = (SecureTextView) findViewById(R.id.confirmPinTextView);
        keypad.addOnKeyPressListener(this);
        // getStringExtra returns null when the extra is absent, so initCode can reach the subclass
        // as null.
        initCode = getIntent().getStringExtra(INIT_CODE);
        serialNumber = getIntent().getStringExtra(SERIAL_NUMBER);

        /*
         * Disable virtual keyboard
         */
        pinTextView.setKeyListener(null);
        confirmPinTextView.setKeyListener(null);
        // With key listeners removed and cursors hidden, the fields can change only through
        // onKeyPress.
        pinTextView.setCursorVisible(false);
        confirmPinTextView.setCursorVisible(false);

        /*
         * Show keypad if a PIN TextView is pressed
         */
        pinTextView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                // The touch is consumed (the listener returns true), so focus is requested here by
                // hand. That fires the focus listener, which sets focusedTextView.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.requestFocus();
                    keypad.show();
                }
                return true;
            }
        });
        confirmPinTextView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.requestFocus();
                    keypad.show();
                }
                return true;
            }
        });

        /*
         * Update the focused TextView
         */
        pinTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // This listener and its twin below are the only places that set
                    // focusedTextView.
                    focusedTextView = (SecureTextView) v;
                    keypad.show();
                }
            }
        });
        confirmPinTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusedTextView = (SecureTextView) v;
                    keypad.show();
                }
            }
        });

        /*
         * Show asterisks for PIN mask
         */
        if (configuration.usePinMask()) {
            // Masking changes only how the digits are displayed; the bytes read by
            // getTextAsByteArray are unaffected.
            pinTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPinTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

    }

    @Override
    protected boolean isRegistered() {
        // Counts as registered when the stored secrets load without an IOException. The loaded
        // object is sanitized immediately and used for nothing else.
        boolean isRegistered = false;

        try {
            Secrets secrets = secretsHelper.retrieveSecrets();
            secrets.sanitize();
            isRegistered = true;
        } catch (IOException e) {
        }

        return isRegistered;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears both entries whenever the screen leaves the foreground, so a half-typed PIN is
        // not kept.
        pinTextView.clearText();
        confirmPinTextView.clearText();
    }
}
