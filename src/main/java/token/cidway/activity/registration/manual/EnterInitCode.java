/*
 * Asks for the initialization code in three fields that share one custom keypad, then verifies the
 * joined code with the manual registration helper. The helper returns the serial number, and the
 * serial number and the code are passed together to the PIN creation screen. The touch and focus
 * listeners on the three fields record the active one in focusedTextView, and onKeyPress writes
 * there, so keypad input goes to whichever field was touched or focused last. The Back key hides
 * an open keypad before it does anything else.
 */
package token.cidway.activity.registration.manual;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;

import token.cidway.Secrets;
import token.cidway.helper.ManualRegistrationHelper;
import token.cidway.helper.SecretsHelper;
import token.core.R;
import token.core.activity.BaseRegistrationActivity;
import token.core.exception.RegistrationException;
import token.core.widget.KeypadView;
import token.core.widget.KeypadView.CharacterMap;
import token.core.widget.KeypadView.Key;
import token.core.widget.KeypadView.OnKeyPressListener;

/**
 * This activity asks for the initialization code, split in three parts.
 * If the code is valid, it forwards to the PIN creation activity
 */
public class EnterInitCode extends BaseRegistrationActivity implements OnKeyPressListener {

	private KeypadView keypad;
	private TextView part1View;
	private TextView part2View;
	private TextView part3View;
	/**
	 * Null until a field is touched or focused; onKeyPress dereferences it, so a field must be
	 * chosen before any key press arrives.
	 */
	private TextView focusedTextView;
	
	@Inject private ManualRegistrationHelper registrationHelper;
	@Inject protected SecretsHelper secretsHelper;
	
	public void onNextBtnClick(View v) {
		/* verify the initialization code, which yields the serial number,
		 * and pass both on to the PIN creation activity */
		if(part1View.getText().toString().trim().length() == 0) {
			// Only the first part is tested for emptiness; a blank second or third part simply
			// adds nothing to the joined code.
			createMessageDialog(getString(R.string.alert_dialog_error_title), getString(R.string.error_empty_init_code)).show();
		}
		else {
			String serialNumber;
			try {
				// Each part is trimmed and appended in order, for example "123 ", "456" and "789"
				// give "123456789".
				String initCode = new StringBuffer(part1View.getText().toString().trim())
						.append(part2View.getText().toString().trim())
						.append(part3View.getText().toString().trim()).toString();
				// A rejected code throws RegistrationException, which skips navigation and goes to
				// onRegistrationException.
				serialNumber = registrationHelper.verifyInitCode(initCode);
				Bundle extras = new Bundle();
				extras.putString(EnterActivationCodeActivity.SERIAL_NUMBER, serialNumber);
				// The init code is stored under a literal key, not one of the constants used for
				// the serial number.
				extras.putString("INIT_CODE", initCode);
				startActivity(screenManager.getManualRegCreatePinActivity(), extras);
			}
			catch (RegistrationException e) {
				onRegistrationException(e);
			}
		}
	}

	@Override
	public void onKeyPress(Key key) {
		// Same key handling as the activation screen, but applied to whichever field is currently
		// active.
		switch (key.getCode()) {
		case KeyEvent.KEYCODE_0: case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5: case KeyEvent.KEYCODE_6: case KeyEvent.KEYCODE_7: case KeyEvent.KEYCODE_8: case KeyEvent.KEYCODE_9:
			focusedTextView.append(String.valueOf(CharacterMap.getValue(key.getCode()).charValue()));
			break;
		case KeyEvent.KEYCODE_CLEAR:
			focusedTextView.setText("");
			break;
		case KeyEvent.KEYCODE_DEL:
			if(focusedTextView.getText().length() > 0) {
				// Drops the last character of the active field; the length check leaves an empty
				// field unchanged.
				focusedTextView.setText(focusedTextView.getText().subSequence(0, focusedTextView.getText().length() - 1));
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back hides an open keypad and consumes the event; otherwise the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && keypad.getVisibility() == View.VISIBLE) {
			keypad.hide();
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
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
		// All three fields get the same listener pair: a touch down makes the field the keypad
		// target, requests focus and shows the keypad, and returning false keeps the view's own
		// touch handling.
		part1View.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					focusedTextView = (TextView) v;
					focusedTextView.requestFocus();
					keypad.show();
				}
				return false;
			}
		});
		// Focus changes also update the target, so moving focus between fields redirects keypad
		// input even without a touch.
		part1View.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					focusedTextView = (TextView) v;
					keypad.show();
				}
			}
		});
		part2View.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					focusedTextView = (TextView) v;
					focusedTextView.requestFocus();
					keypad.show();
				}
				return false;
			}
		});
		part2View.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					focusedTextView = (TextView) v;
					keypad.show();
				}
			}
		});
		part3View.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					focusedTextView = (TextView) v;
					focusedTextView.requestFocus();
					keypad.show();
				}
				return false;
			}
		});
		part3View.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					focusedTextView = (TextView) v;
					keypad.show();
				}
			}
		});
	}

	@Override
	protected boolean isRegistered() {
		// Registered exactly when retrieveSecrets succeeds; the secrets are sanitized straight
		// away and an IOException leaves the result false.
		boolean registered = false;
		try {
			Secrets secrets = secretsHelper.retrieveSecrets();
			secrets.sanitize();
			registered = true;
		}
		catch (IOException e) {}
		return registered;
	}
}
