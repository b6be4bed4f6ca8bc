/*
 * Collects the credential for automatic registration in one of two modes: a numeric code typed on
 * an on-screen keypad, or a username and password. The configuration fixes the mode, or, when it
 * gives none, radio buttons let the user pick. Their listeners keep only the chosen mode's layout
 * visible and clear the other mode's fields. On next, the trimmed input is checked for blanks and
 * passed to a background task, which calls the registration helper with the registration mode
 * received from EnterServerUrlActivity. On success, the session number, init code and serial
 * number from the result go to the PIN creation screen, together with the mode and credential.
 */
package token.core.activity.registration.automatic;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.Map;

import token.core.R;
import token.core.activity.BaseRegistrationActivity;
import token.core.helper.AutomaticRegistrationHelper;
import token.core.helper.CredentialsMode;
import token.core.helper.SecretsHelper;
import token.core.widget.KeypadView;

public class EnterCredentialsActivity extends BaseRegistrationActivity implements
		KeypadView.OnKeyPressListener {

	@Inject
	private AutomaticRegistrationHelper registrationHelper;
	@Inject
	protected SecretsHelper secretsHelper;

	private LinearLayout credentialsModeLayout;

	private LinearLayout numericCodeLayout;
	private RadioButton numericCodeRadioButton;
	protected TextView numericCodeTextView;
	private KeypadView keypad;

	private TableLayout usernamePasswordLayout;
	private RadioButton usernamePasswordRadioButton;
	private EditText usernameTextView;
	private EditText passwordTextView;

	public static final String REGISTRATION_MODE = "REGISTRATION_MODE";
	/**
	 * Comes from the intent extra written by EnterServerUrlActivity and defaults to 0 when absent;
	 * it is passed unchanged to verifyCredentials.
	 */
	private int registrationMode;

	public void onNextBtnClick(View view) {
		// Only the mode whose radio button is checked is validated and sent; input counts as empty
		// after trimming, so "  " is rejected with an error dialog.
		if (this.numericCodeRadioButton.isChecked()) {
			if (this.numericCodeTextView.getText().toString().trim().length() == 0)
				createMessageDialog(getString(R.string.alert_dialog_error_title),
						getString(R.string.error_numeric_code_empty)).show();
			else {
				final String numericCode = this.numericCodeTextView.getText().toString()
						.trim();
				new VerifyCredentialsTask(numericCode).execute();
			}
		} else {
			if (this.usernameTextView.getText().toString().trim().length() == 0
					|| this.passwordTextView.getText().toString().trim().length() == 0)
				createMessageDialog(getString(R.string.alert_dialog_error_title),
						getString(R.string.error_username_password_empty)).show();
			else {
				final String username = this.usernameTextView.getText().toString()
						.trim();
				// The password is trimmed as well, so leading and trailing spaces never reach
				// verification.
				final String password = this.passwordTextView.getText().toString()
						.trim();
				new VerifyCredentialsTask(username, password).execute();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// While the keypad is visible, Back only hides it and consumes the event; a second Back
		// gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& this.keypad.getVisibility() == View.VISIBLE) {
			this.keypad.hide();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void onKeyPress(KeypadView.Key key) {
		// Digit keys append their mapped character, DEL drops the last character and CLEAR empties
		// the field; other key codes are ignored. For example, "123" followed by DEL leaves "12".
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
			this.numericCodeTextView.append(String.valueOf(KeypadView.CharacterMap
					.getValue(key.getCode())));
			break;
		case KeyEvent.KEYCODE_DEL:
			// The length check keeps DEL on an empty field from calling subSequence(0, -1).
			if (this.numericCodeTextView.getText().length() > 0)
				this.numericCodeTextView.setText(this.numericCodeTextView
						.getText().subSequence(0,
								this.numericCodeTextView.getText().length() - 1));
			break;
		case KeyEvent.KEYCODE_CLEAR:
			this.numericCodeTextView.setText("");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_registration_enter_credentials);

		this.keypad = (KeypadView) findViewById(R.id.keypad);
		this.credentialsModeLayout = (LinearLayout) findViewById(R.id.credentialsModeLayout);
		this.numericCodeLayout = (LinearLayout) findViewById(R.id.numericCodeLayout);
		this.numericCodeRadioButton = (RadioButton) findViewById(R.id.numericCodeRadioButton);
		this.numericCodeTextView = (TextView) findViewById(R.id.numericCodeTextView);
		this.usernamePasswordLayout = (TableLayout) findViewById(R.id.usernamePasswordLayout);
		this.usernamePasswordRadioButton = (RadioButton) findViewById(R.id.usernamePasswordRadioButton);
		this.usernameTextView = (EditText) findViewById(R.id.usernameTextView);
		this.passwordTextView = (EditText) findViewById(R.id.passwordTextView);

		this.keypad.addOnKeyPressListener(this);
		registrationMode = getIntent().getIntExtra(REGISTRATION_MODE, 0);

		this.numericCodeTextView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch continue to the view's own handling after the
				// keypad is shown.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					keypad.show();
				return false;
			}
		});

		this.numericCodeTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					keypad.show();
				}
			}
		});

		this.numericCodeRadioButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Choosing the numeric mode hides the soft keyboard so that only the
							// custom keypad is used for the code.
							InputMethodManager imm = (InputMethodManager) getSystemService(
									INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									numericCodeTextView.getWindowToken(), 0);
							numericCodeLayout.setVisibility(View.VISIBLE);
							numericCodeTextView.requestFocus();
						} else {
							// Leaving the numeric mode hides the keypad and discards the typed
							// code, so switching back starts with an empty field.
							keypad.hide();
							numericCodeTextView.setText("");
							numericCodeLayout.setVisibility(View.GONE);
						}
					}
				});

		this.usernamePasswordRadioButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							usernamePasswordLayout.setVisibility(View.VISIBLE);
							usernameTextView.requestFocus();
						} else {
							usernameTextView.setText("");
							passwordTextView.setText("");
							usernamePasswordLayout.setVisibility(View.GONE);
						}
					}
				});

		// Set the active entry method from the configuration
		CredentialsMode credentialsMode = CredentialsMode.fromString(configuration
				.getCredentialsMode());
		// A null mode from fromString shows the mode chooser with numeric preselected. A
		// configured mode selects its radio button and shows only its fields, and the chooser
		// keeps its layout visibility.
		if (credentialsMode == null) {
			credentialsModeLayout.setVisibility(View.VISIBLE);
			numericCodeRadioButton.setChecked(true);
		} else {
			switch (credentialsMode) {
			case NUMERIC_CODE:
				numericCodeRadioButton.setChecked(true);
				numericCodeLayout.setVisibility(View.VISIBLE);
				numericCodeTextView.requestFocus();
				break;
			case USER_PASSWORD:
				usernamePasswordRadioButton.setChecked(true);
				usernamePasswordLayout.setVisibility(View.VISIBLE);
				usernameTextView.requestFocus();
				break;
			default:
				throw new IllegalStateException(String.format(
						"Credentials Mode \"%s\"is not Supported.",
						credentialsMode));
			}
		}

		// Masking is applied only when configured; otherwise the password field keeps the input
		// type from the layout.
		if (configuration.usePasswordMask()) {
			this.passwordTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			this.passwordTextView
					.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

	}

	@Override
	protected boolean isRegistered() {
		boolean result;
		try {
			this.secretsHelper.retrieveSecrets();
			result = true;
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	protected void onVerifyCredentialsSuccess(Map<String, String> result,
			CredentialsMode credentialsMode, String credentials) {
		// INIT_CODE and SERIAL_NUMBER use literal keys; a key missing from the result puts a null
		// extra. For a mode other than the two handled here, no mode or credential extras are
		// added.
		Intent i = new Intent(this, screenManager.getAutoRegCreatePinActivity());
		i.putExtra(CreatePinActivity.SESSION_NUMBER,
				result.get(CreatePinActivity.SESSION_NUMBER));
		i.putExtra("INIT_CODE",
				result.get("INIT_CODE"));
		i.putExtra("SERIAL_NUMBER",
				result.get("SERIAL_NUMBER"));
		if (CredentialsMode.NUMERIC_CODE.equals(credentialsMode)) {
			i.putExtra(CreatePinActivity.CREDENTIALS_MODE,
					CredentialsMode.NUMERIC_CODE);
			i.putExtra(CreatePinActivity.CREDENTIALS, credentials.trim());
		} else if (CredentialsMode.USER_PASSWORD.equals(credentialsMode)) {
			i.putExtra(CreatePinActivity.CREDENTIALS_MODE,
					CredentialsMode.USER_PASSWORD);
			i.putExtra(CreatePinActivity.CREDENTIALS, credentials.trim());
		}
		startActivity(i);
	}

	private class VerifyCredentialsTask extends
			BaseRegistrationActivity.BaseAsyncTask<Map<String, String>> {

		/**
		 * Each constructor fixes the mode and fills only its own fields, leaving the other mode's
		 * fields null.
		 */
		private CredentialsMode credentialsMode;

		private String numericCode;
		private String username;
		private String password;

		public VerifyCredentialsTask(String numericCode) {
			this.credentialsMode = CredentialsMode.NUMERIC_CODE;
			this.numericCode = numericCode;
		}

		public VerifyCredentialsTask(String username, String password) {
			this.credentialsMode = CredentialsMode.USER_PASSWORD;
			this.username = username;
			this.password = password;
		}

		@Override
		public Map<String, String> call() throws Exception {
			Map<String, String> map;
			// Dispatches on the mode fixed by the constructor to the matching verifyCredentials
			// overload.
			switch (credentialsMode) {
			case NUMERIC_CODE:
				map = registrationHelper.verifyCredentials(
						EnterCredentialsActivity.this.registrationMode, numericCode);
				break;
			case USER_PASSWORD:
				map = registrationHelper.verifyCredentials(
						EnterCredentialsActivity.this.registrationMode, username, password);
				break;
			default:
				throw new IllegalStateException();
			}
			return map;
		}

		@Override
		protected void onSuccess(Map<String, String> result) throws Exception {
			// For username and password only the username is forwarded as the credential; the
			// password is not passed on.
			final String credentials = CredentialsMode.NUMERIC_CODE
					.equals(credentialsMode) ? numericCode : username;
			onVerifyCredentialsSuccess(result, credentialsMode, credentials);
		}

	}

}
