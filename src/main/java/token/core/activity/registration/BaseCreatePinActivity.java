/*
 * Collects a new PIN twice through an on-screen keypad and hands it, together with a generated hex
 * "bio PIN" string, to a subclass's onNextBtnClick. While the user types, onKeyPress adds one
 * clock-derived hex digit per press. onNextBtnClick(View) checks the entries with pinHelper, adds
 * digits taken from the last known location, and pads the result with random hex digits. The two
 * text fields take no typed input: touching one focuses it, and its focus listener makes it the
 * target of keypad presses and shows the keypad.
 */
package token.core.activity.registration;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import token.core.R;
import token.core.activity.BaseRegistrationActivity;
import token.core.exception.IllegalPinException;
import token.core.helper.PinHelper;
import token.core.helper.SecretsHelper;
import token.core.widget.KeypadView;

public abstract class BaseCreatePinActivity extends BaseRegistrationActivity implements KeypadView.OnKeyPressListener {
	/**
	 * Cap on the digits collected from key presses, and the minimum length of the string passed
	 * on. The final string can be longer when the number's hex form exceeds this length.
	 */
	private static final int BIO_PIN_LENGTH = 30;
	private TextView pinTextView;
	private TextView confirmPinTextView;
	private TextView focusedTextView;
	private KeypadView keypad;

	protected String initCode;
	protected String serialNumber;

	public static final String SERIAL_NUMBER = "SERIAL_NUMBER";
	public static final String INIT_CODE = "INIT_CODE";

	/**
	 * Hex digits, one per keypad press, up to BIO_PIN_LENGTH.
	 */
	private StringBuilder bioPin = new StringBuilder();

	private final SecureRandom random = new SecureRandom();

	@Inject
	private PinHelper pinHelper;

	@Inject
	protected SecretsHelper secretsHelper;

	public final void onNextBtnClick(View view) {

		// The empty check comes first; trim makes whitespace-only entries count as empty.
		if (pinTextView.getText().toString().trim().length() == 0 || confirmPinTextView.getText().toString().trim().length() == 0) {
			createMessageDialog(getString(R.string.alert_dialog_error_title), getString(R.string.error_pin_entries_empty)).show();
		} else {
			if (!pinTextView.getText().toString().trim().equals(confirmPinTextView.getText().toString().trim())) {
				// On a mismatch, both fields are cleared once the dialog is dismissed. Focus
				// returns to the first field, whose focus listener shows the keypad again.
				createMessageDialog(getString(R.string.alert_dialog_error_title), getString(R.string.error_pin_entries_do_not_match), new DialogInterface.OnClickListener() { 

					public void onClick(DialogInterface dialog, int which) {
						pinTextView.setText("");
						confirmPinTextView.setText("");
						pinTextView.requestFocus();

					}
				}).show();

			} else {

				// checkPin throws IllegalPinException for a badly formed PIN, and the catch below
				// shows the same clear-and-refocus dialog.
				try {

					// check if chosen PIN's format is correct

					pinHelper.checkPin(pinTextView.getText().toString().trim());

					// turn the bio PIN selection into a BigInteger and append more entropy, if needed
					String geoPinString = "";
					// Location part: the absolute latitude and longitude are joined as decimal
					// strings with the dots removed, so 12.5 and 3.25 give "125325". Without a
					// location the string stays empty and zero is added.
					Location loc = getLastKnownLocation();
					if (loc != null) {
						double latitude = Math.abs(loc.getLatitude());
						double longitude = Math.abs(loc.getLongitude());
						geoPinString = Double.toString(latitude) + Double.toString(longitude);
						geoPinString = geoPinString.replace(".", "");
					}
					StringBuilder auxBioPin = new StringBuilder();
					// bioPin is read as hex and the location digits as decimal. For example, "a3"
					// (163) plus 125325 gives 125488, which is "1ea30" in hex.
					BigInteger pinBigInteger = (new BigInteger(bioPin.toString(),16)).add(geoPinString.length() > 0 ? new BigInteger(geoPinString,10) : new BigInteger("0"));
					auxBioPin.append(pinBigInteger.toString(16));

					// Pads with random hex digits up to BIO_PIN_LENGTH; in the example, 25 digits
					// follow "1ea30". A string already at or above the length is left as it is.
					while (auxBioPin.length() < BIO_PIN_LENGTH) {
						auxBioPin.append(Integer.toString(random.nextInt(16), 16));
					}

					onNextBtnClick(pinTextView.getText().toString().trim(), auxBioPin.toString(), initCode);
				} catch (IllegalPinException ipe) {
					createMessageDialog(getString(R.string.alert_dialog_error_title), errorCodeMessageMap.getMessage(this, ipe), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							pinTextView.setText("");
							confirmPinTextView.setText("");
							pinTextView.requestFocus();

						}
					}).show();
				}
			}

		}

	}

	/**
	 * Receives the trimmed, checked PIN, the hex string of at least BIO_PIN_LENGTH digits, and the
	 * INIT_CODE extra.
	 */
	public abstract void onNextBtnClick(String pin, String bioPin, String initCode);

	public void onKeyPress(KeypadView.Key key) {

		// Every key press, including delete and clear, adds one digit (the current millisecond
		// count mod 16) until the cap is reached.
		if (bioPin.length() < BIO_PIN_LENGTH) {
			bioPin.append(Long.toString(System.currentTimeMillis() % 16, 16));
		}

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
			case KeyEvent.KEYCODE_9: {
				// Digits go to whichever field last gained focus, as recorded by the focus
				// listeners in focusedTextView.
				this.focusedTextView.append(String.valueOf(KeypadView.CharacterMap.getValue(key.getCode())));
				break;
			}
			case KeyEvent.KEYCODE_DEL: {
				if (focusedTextView.getText().length() > 0) {
					// Removes the last character only when there is one.
					focusedTextView.setText(focusedTextView.getText().subSequence(0, focusedTextView.getText().length() - 1));
				}
				break;
			}
			case KeyEvent.KEYCODE_CLEAR: {
				this.focusedTextView.setText("");
				break;
			}
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first hides a visible keypad and consumes the event. Only with the keypad hidden
		// does Back reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && keypad.getVisibility() == View.VISIBLE) {
			this.keypad.hide();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_registration_create_pin);
		this.keypad = (KeypadView) findViewById(R.id.keypad);
		this.pinTextView = (TextView) findViewById(R.id.pinTextView);
		this.confirmPinTextView = (TextView) findViewById(R.id.confirmPinTextView);
		this.keypad.addOnKeyPressListener(this);
		this.initCode = getIntent().getStringExtra(INIT_CODE);
		this.serialNumber = getIntent().getStringExtra(SERIAL_NUMBER);

		// With no key listener and no cursor, the fields take text only from the keypad.
		this.pinTextView.setKeyListener(null);
		this.confirmPinTextView.setKeyListener(null);
		this.pinTextView.setCursorVisible(false);
		this.confirmPinTextView.setCursorVisible(false);

		this.pinTextView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.requestFocus();
					keypad.show();
				}
				// Returning true consumes every touch, so the default touch handling never runs;
				// the field gets focus only through the requestFocus call here.
				return true;
			}
		});

		this.confirmPinTextView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.requestFocus();
					keypad.show();
				}
				return true;
			}
		});

		this.pinTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus matters. Losing focus leaves focusedTextView on this field
				// until the other field gains focus.
				if (hasFocus) {
					focusedTextView = (TextView) v;
					keypad.show();
				}
			}
		});
		this.confirmPinTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					focusedTextView = (TextView) v;
					keypad.show();
				}
			}
		});

		// Masks both entries when the configuration asks for a PIN mask.
		if (this.configuration.usePinMask()) {
			this.pinTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
			this.confirmPinTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}

	/**
	 * Treats any successful secrets read as registered and an IOException as not registered.
	 */
	protected boolean isRegistered() {
		boolean registered = false;
		try {
			secretsHelper.retrieveSecrets();
			registered = true;
		} catch (IOException ioe) {
		}

		return registered;
	}


}
