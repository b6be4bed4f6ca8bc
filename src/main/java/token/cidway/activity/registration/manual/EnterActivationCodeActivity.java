/*
 * Shows the registration code and completes manual registration once the user types an activation
 * code. onCreate copies the serial number, registration code, encrypted secrets and PIN from the
 * intent extras, which CreatePinActivity fills under these same keys, and overwrites each
 * byte-array extra with random bytes after copying it. The activation code is typed only through
 * the custom keypad, which opens when its field is touched or focused. onNextBtnClick verifies the
 * code, saves the secrets with the serial number, scrambles the local buffers, hands the PIN to
 * the application and opens the main tab screen.
 */
package token.cidway.activity.registration.manual;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import token.cidway.CidwayApplication;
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
 * This activity shows the registration code and asks for the activation code
 * to complete the manual registration
 */
public class EnterActivationCodeActivity extends BaseRegistrationActivity implements OnKeyPressListener {
	
	/**
	 * Extra keys shared with CreatePinActivity and EnterInitCode, which put values under them.
	 */
	public static String SERIAL_NUMBER = "SERIAL_NUMBER";
	public static String REGISTRATION_CODE = "REGISTRATION_CODE";
	public static String PIN = "PIN";
	public static final String ENCRYPTED_SECRETS = "ENCRYPTED_SECRETS";
	
	/**
	 * Used only to overwrite buffers with noise once their contents have been copied or stored.
	 */
	private static final Random RANDOM = new Random();
	
	private KeypadView keypad;
	private TextView registrationCodeView;
	private TextView activationCodeView;
	/**
	 * Private copies of the incoming extras, held until the activation code is accepted.
	 */
	private byte[] registrationCode;
	private byte[] encryptedSecrets;
	private byte[] pin;
	private String serialNumber;
	
	@Inject private ManualRegistrationHelper registrationHelper;
	@Inject protected SecretsHelper secretsHelper;

	public void onNextBtnClick(View v) throws IOException {
		/* verify the activation code, store the secrets, overwrite the sensitive
		 * buffers and navigate to the main activity */
		if(activationCodeView.getText().toString().trim().length() == 0) {
			// Blank or whitespace-only input stops here, so the helper is never called with an
			// empty code.
			createMessageDialog(getString(R.string.alert_dialog_error_title), getString(R.string.error_empty_activation_code)).show();
		}
		else {
			try {
				// Verification runs before anything is saved, so a RegistrationException leaves
				// storage untouched and goes to onRegistrationException.
				registrationHelper.verifyActivationCode(activationCodeView.getText().toString().trim(), pin, encryptedSecrets);
				Secrets secrets = new Secrets();
				secrets.setSecrets(encryptedSecrets);
				secrets.setSerialNumber(serialNumber);
				secretsHelper.saveSecrets(secrets);
				// Placed after saveSecrets so the buffer is scrambled only once the secrets have
				// been handed off.
				RANDOM.nextBytes(encryptedSecrets);
				secrets.sanitize();
				((CidwayApplication)getApplicationContext()).setPin(pin);
				// The PIN is given to the application first, and only then is this activity's copy
				// filled with random bytes.
				RANDOM.nextBytes(pin);
				Intent intent = new Intent(this, screenManager.getMainTabActivity());
				startActivity(intent);
			}
			catch (RegistrationException e) {
				onRegistrationException(e);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back while the keypad is showing only hides it and consumes the event; otherwise the
		// default handling runs.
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
	public void onKeyPress(Key key) {
		// Digit keys append their mapped character, CLEAR empties the field, DEL removes one
		// character, and any other code is ignored.
		switch (key.getCode()) {
		case KeyEvent.KEYCODE_0: case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5: case KeyEvent.KEYCODE_6: case KeyEvent.KEYCODE_7: case KeyEvent.KEYCODE_8: case KeyEvent.KEYCODE_9:
			activationCodeView.append(String.valueOf(CharacterMap.getValue(key.getCode())));
			break;
		case KeyEvent.KEYCODE_CLEAR:
			activationCodeView.setText("");
			break;
		case KeyEvent.KEYCODE_DEL:
			if(activationCodeView.getText().length() > 0) {
				// Drops the last character, for example "1234" becomes "123"; the length check
				// keeps an empty field unchanged.
				activationCodeView.setText(activationCodeView.getText().subSequence(0, activationCodeView.getText().length() - 1));
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_registration_enter_activation_code);
		keypad = (KeypadView) findViewById(R.id.keypad);
		activationCodeView = (TextView) findViewById(R.id.activationCodeView);
		registrationCodeView = (TextView) findViewById(R.id.registrationCodeView);
		keypad.addOnKeyPressListener(this);
		// The three byte-array extras are required; a missing one leaves aux null and aux.length
		// throws.
		byte[] aux = getIntent().getByteArrayExtra(EnterActivationCodeActivity.ENCRYPTED_SECRETS);
		encryptedSecrets = new byte[aux.length];
		System.arraycopy(aux, 0, encryptedSecrets, 0, aux.length);
		RANDOM.nextBytes(aux);
		serialNumber = getIntent().getStringExtra(EnterActivationCodeActivity.SERIAL_NUMBER);
		aux = getIntent().getByteArrayExtra(EnterActivationCodeActivity.REGISTRATION_CODE);
		registrationCode = new byte[aux.length];
		System.arraycopy(aux, 0, registrationCode, 0, aux.length);
		RANDOM.nextBytes(aux);
		aux = getIntent().getByteArrayExtra(EnterActivationCodeActivity.PIN);
		pin = new byte[aux.length];
		System.arraycopy(aux, 0, pin, 0, aux.length);
		RANDOM.nextBytes(aux);
		try {
			// The registration code bytes are decoded as UTF-8, which every Java platform
			// supports, so the RuntimeException branch only satisfies the checked exception.
			registrationCodeView.setText(registrationHelper.formatRegistrationCode(new String(registrationCode, "UTF-8")));
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// Returning false lets the view continue its own touch handling after the keypad is shown.
		activationCodeView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.requestFocus();
					keypad.show();
				}
				return false;
			}
		});
		// Focus reached without a touch, for example by navigation, also opens the keypad.
		activationCodeView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					keypad.show();
				}
			}
		});
	}

	@Override
	protected boolean isRegistered() {
		// The retrieved secrets are sanitized at once, because only the success of the read
		// matters here.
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
