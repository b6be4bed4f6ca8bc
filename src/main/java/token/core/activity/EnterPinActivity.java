/*
 * Collects the user's PIN through an on-screen keypad and, once it passes the length check, stores
 * it on the application object and opens the main tab screen. The text field refuses typed input;
 * touching or focusing it shows the keypad, whose presses edit the field through onKeyPress. The
 * back key first hides a visible keypad before normal back handling applies.
 */
package token.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import token.core.R;
import token.core.TokenApplication;
import token.core.exception.ErrorCodeMessageMap;
import token.core.exception.IllegalPinException;
import token.core.helper.PinHelper;
import token.core.widget.KeypadView;

public class EnterPinActivity extends BaseActivity implements KeypadView.OnKeyPressListener {

	@Inject
	protected PinHelper pinHelper;
	@Inject
	protected ErrorCodeMessageMap errorCodeMessageMap;

	protected TextView pinView;
	protected KeypadView keypad;
	protected Button nextBtn;

	public void onNextBtnClick(View v) throws Exception {

		try {

			// Whitespace-only input counts as empty and stops here, before the length check.
			if (pinView.getText().toString().trim().length() == 0) {
				createMessageDialog(
						getString(R.string.alert_dialog_error_title),
						getString(R.string.error_pin_entries_empty)).show();
				return;
			}

			// checkPinLength throws IllegalPinException for a rejected PIN, which skips storing it
			// and starting the next screen.
			pinHelper.checkPinLength(pinView.getText().toString().trim());
			((TokenApplication) getApplicationContext())
					.setPin(pinView.getText().toString().trim().toCharArray());
			Intent newActivity = new Intent(this,
					screenManager.getMainTabActivity());
			startActivity(newActivity);

		} catch (IllegalPinException ilpe) {

			createMessageDialog(getString(R.string.alert_dialog_error_title),
					errorCodeMessageMap.getMessage(this, ilpe)).show();
			// A rejected PIN is cleared so entry starts over.
			pinView.setText("");
		}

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
			// Digit key codes are mapped to their characters and appended, e.g. KEYCODE_7 adds
			// "7".
			pinView.append(String.valueOf(KeypadView.CharacterMap.getValue(key.getCode())));
			break;

		case KeyEvent.KEYCODE_DEL:
			// Drops the last character, so "123" becomes "12"; an empty field is left alone.
			if (pinView.getText().length() > 0) {
				pinView.setText(pinView.getText().subSequence(0,
						pinView.getText().length() - 1));
			}
			break;

		case KeyEvent.KEYCODE_CLEAR:
			pinView.setText("");
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back key; hides keypad
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& keypad.getVisibility() == View.VISIBLE) {
			keypad.hide();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activities_enter_pin);

		pinView = (TextView) findViewById(R.id.pinView);
		keypad = (KeypadView) findViewById(R.id.keypad);
		nextBtn = (Button) findViewById(R.id.nextBtn);

		keypad.addOnKeyPressListener(this);

		// Without a key listener the field takes no keyboard input, which leaves the keypad as the
		// only source of digits.
		pinView.setKeyListener(null);
		pinView.setCursorVisible(false);
		pinView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.requestFocus();
					keypad.show();
				}
				// Returning true consumes every touch, so the field's own touch handling never
				// runs.
				return true;
			}
		});

		pinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					keypad.show();
				}
			}
		});

		if (configuration.usePinMask()) {
			pinView.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the field gains focus here, the focus listener shows the keypad.
		pinView.requestFocus();
	}

}
