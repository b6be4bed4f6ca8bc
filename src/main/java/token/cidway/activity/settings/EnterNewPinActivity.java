/*
 * Second step of a PIN change: takes the current PIN bytes passed in the OLD_PIN extra and has the
 * user type a new PIN twice on an on-screen keypad. Digits go to whichever of the two
 * SecureTextViews was last touched or focused, tracked in focusedPinView. On Next, matching
 * entries that pass checkPin are used to rewrite the stored secrets through changePin, the result
 * is saved, the application is given the new PIN, and control returns to settings. PIN byte arrays
 * are overwritten with random bytes once used, and both entries are cleared on pause and back.
 */
package token.cidway.activity.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import token.cidway.CidwayApplication;
import token.cidway.Secrets;
import token.cidway.helper.PinHelper;
import token.cidway.helper.SecretsHelper;
import token.cidway.widget.SecureTextView;
import token.core.R;
import token.core.activity.BaseActivity;
import token.core.exception.ErrorCodeMessageMap;
import token.core.exception.IllegalPinException;
import token.core.widget.KeypadView;

public class EnterNewPinActivity extends BaseActivity implements KeypadView.OnKeyPressListener, KeypadView.OnVisibilityChangeListener {

	/**
	 * Intent extra key under which EnterOldPinActivity hands over the current PIN; onCreate reads
	 * it and needs it to be present.
	 */
	public static final String OLD_PIN = "OLD_PIN";

	/**
	 * Used only to overwrite PIN byte arrays in place with random bytes after use; nothing it
	 * produces is kept.
	 */
	protected static final Random RANDOM = new Random();

	@Inject
	private PinHelper pinHelper;
	@Inject
	protected SecretsHelper secretsHelper;
	@Inject
	protected ErrorCodeMessageMap errorCodeMessageMap;

	private SecureTextView newPinView;
	private SecureTextView confirmNewPinView;
	/**
	 * Receives keypad input; set by the touch and focus listeners registered in onCreate.
	 */
	private SecureTextView focusedPinView;
	private KeypadView keypad;

	/**
	 * Own copy of the current PIN, needed as the first argument of changePin; scrambled on
	 * success, back and pause.
	 */
	private byte[] oldPin;


	public void onNextBtnClick(View view) throws IOException {
		// Both entries must be non-empty; otherwise only an error dialog is shown and nothing is
		// read.
		if (newPinView.getTextLength() == 0 || confirmNewPinView.getTextLength() == 0) {
			createMessageDialog(getString(R.string.alert_dialog_error_title), getString(R.string.error_pin_entries_empty)).show();
		}
		else {
			byte[] newPinViewText = newPinView.getTextAsByteArray();
			byte[] confirmNewPinViewText = confirmNewPinView.getTextAsByteArray();

			// Arrays.equals compares length and every byte, so "1234" and "12345" count as
			// different; on mismatch both entries are cleared once the dialog is dismissed.
			if (!Arrays.equals(newPinViewText, confirmNewPinViewText))
				createMessageDialog(
						getString(R.string.alert_dialog_error_title),
						getString(R.string.error_pin_entries_do_not_match),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								newPinView.clearText();
								confirmNewPinView.clearText();
								newPinView.requestFocus();
							}
						}).show();
			else {
				// checkPin runs first, so a rejected PIN throws IllegalPinException before any
				// secrets are read or saved. The changed secrets are saved before sanitize is
				// called on the object.
				try {
					pinHelper.checkPin(newPinViewText);
					Secrets secrets = secretsHelper.retrieveSecrets();
					secrets.setSecrets(pinHelper.changePin(oldPin, newPinViewText, secrets.getSecrets()));
					secretsHelper.saveSecrets(secrets);
					secrets.sanitize();
					((CidwayApplication) getApplicationContext()).setPin(newPinViewText);
					createMessageDialog(getString(R.string.change_pin_success)).show();
					keypad.hide();
					// The old PIN is not needed once the changed secrets are saved, so its copy is
					// scrambled before leaving.
					RANDOM.nextBytes(oldPin);
					back(screenManager.getSettingsActivity());
				}
				catch (IllegalPinException e) {
					createMessageDialog(getString(R.string.alert_dialog_error_title), errorCodeMessageMap.getMessage(this, e),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									newPinView.clearText();
									confirmNewPinView.clearText();
									newPinView.requestFocus();
								}
							}).show();
				}
			}

			// Runs after the mismatch, success and rejection paths alike, so the local copies of
			// both entries are overwritten in each of those cases.
			RANDOM.nextBytes(newPinViewText);
			RANDOM.nextBytes(confirmNewPinViewText);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// With the keypad showing, Back only hides it; a second Back goes to the normal handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && keypad.getVisibility() == View.VISIBLE) {
			keypad.hide();
			handled = true;
		}
		else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	protected void back() {
		newPinView.clearText();
		confirmNewPinView.clearText();
		// Clears both entries and scrambles the old PIN before leaving, so nothing typed on this
		// screen stays in its fields.
		RANDOM.nextBytes(this.oldPin);
		super.back();
	}

	@Override
	public void onKeyPress(KeypadView.Key key) {
		switch (key.getCode()) {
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
				// Each digit key is looked up in KeypadView.CharacterMap and its char is narrowed
				// to a byte before being appended. Keys other than digits, clear and delete fall
				// through with no effect.
				focusedPinView.append((byte) KeypadView.CharacterMap.getValue(key.getCode()).charValue());
				break;

			case KeyEvent.KEYCODE_CLEAR:
				focusedPinView.clearText();
				break;

			case KeyEvent.KEYCODE_DEL:
				focusedPinView.deleteText();
				break;
		}
	}

	@Override
	public void onVisibilityChange(final int visibility) {
		// Tabs are hidden while the keypad is visible and shown again when it is gone or
		// invisible.
		switch (visibility) {
			case View.VISIBLE:
				hideTabs();
				break;

			case View.GONE:
			case View.INVISIBLE:
				showTabs();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(token.cidway.R.layout.activities_settings_change_pin_enter_new_pin);

		newPinView = (SecureTextView) findViewById(token.cidway.R.id.newPinView);
		confirmNewPinView = (SecureTextView) findViewById(token.cidway.R.id.confirmNewPinView);
		keypad = (KeypadView) findViewById(token.cidway.R.id.keypad);

		// The extra's array is copied and then overwritten, so only oldPin keeps the value. A
		// missing extra leaves aux null and aux.length throws.
		byte[] aux = this.getIntent().getByteArrayExtra(OLD_PIN);
		this.oldPin = new byte[aux.length];
		System.arraycopy(aux, 0, this.oldPin, 0, aux.length);
		RANDOM.nextBytes(aux);

		keypad.addOnKeyPressListener(this);
		keypad.addOnVisibilityChangeListener(this);

		// With no key listener the fields cannot be filled from the system keyboard, only through
		// onKeyPress.
		newPinView.setKeyListener(null);
		confirmNewPinView.setKeyListener(null);

		newPinView.setCursorVisible(false);
		confirmNewPinView.setCursorVisible(false);

		if (configuration.usePinMask()) {
			newPinView.setTransformationMethod(PasswordTransformationMethod.getInstance());
			confirmNewPinView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		// Returning true consumes the touch. On ACTION_DOWN the touched field becomes the input
		// target and the keypad opens.
		newPinView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					focusedPinView = (SecureTextView) view;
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
					focusedPinView = (SecureTextView) view;
					focusedPinView.requestFocus();
					keypad.show();
				}
				return true;
			}
		});

		// Covers focus gained without a touch, such as the requestFocus calls in the dialog
		// handlers and at the end of onCreate.
		newPinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					focusedPinView = (SecureTextView) view;
					keypad.show();
				}
			}
		});

		confirmNewPinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					focusedPinView = (SecureTextView) view;
					keypad.show();
				}
			}
		});

		newPinView.requestFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The old PIN is scrambled here as well, so it is not kept in memory while the screen is
		// paused.
		RANDOM.nextBytes(this.oldPin);
		newPinView.clearText();
		confirmNewPinView.clearText();
	}
}
