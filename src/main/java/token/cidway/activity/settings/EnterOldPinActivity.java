/*
 * First step of a PIN change: the user types the current PIN twice on an on-screen keypad. Digits
 * go to the field last touched or focused, tracked in focusedPinView. On Next, matching entries
 * that pass checkPin are put in a Bundle under EnterNewPinActivity.OLD_PIN, and the next screen is
 * started with it. Local PIN byte arrays are overwritten with random bytes after use, and both
 * fields are cleared on pause and back.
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

import token.cidway.CidwayScreenManager;
import token.cidway.helper.PinHelper;
import token.cidway.widget.SecureTextView;
import token.core.R;
import token.core.activity.BaseActivity;
import token.core.exception.ErrorCodeMessageMap;
import token.core.exception.IllegalPinException;
import token.core.widget.KeypadView;

public class EnterOldPinActivity extends BaseActivity implements KeypadView.OnKeyPressListener, KeypadView.OnVisibilityChangeListener {

	/**
	 * Used only to overwrite PIN byte arrays in place with random bytes; its output is never kept.
	 */
	protected static final Random RANDOM = new Random();

	@Inject
	private PinHelper pinHelper;
	@Inject
	protected ErrorCodeMessageMap errorCodeMessageMap;

	private SecureTextView oldPinView;
	private SecureTextView confirmOldPinView;
	/**
	 * Receives keypad input; set by the touch and focus listeners registered in onCreate.
	 */
	private SecureTextView focusedPinView;
	private KeypadView keypad;


	public void onNextBtnClick(View view) throws IOException {
		// Both entries must be non-empty; otherwise only an error dialog is shown.
		if (oldPinView.getTextLength() == 0 || confirmOldPinView.getTextLength() == 0) {
			createMessageDialog(getString(R.string.alert_dialog_error_title), getString(R.string.error_pin_entries_empty)).show();
		}
		else {
			byte[] oldPinViewText = oldPinView.getTextAsByteArray();
			byte[] confirmOldPinViewText = confirmOldPinView.getTextAsByteArray();

			// Arrays.equals needs equal length and equal bytes; on mismatch both fields are
			// cleared and the first is refocused when the dialog is dismissed.
			if (!Arrays.equals(oldPinViewText, confirmOldPinViewText))
				createMessageDialog(
						getString(R.string.alert_dialog_error_title),
						getString(R.string.error_pin_entries_do_not_match),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								oldPinView.clearText();
								confirmOldPinView.clearText();
								oldPinView.requestFocus();
							}
						}).show();
			else {
				try {
					// A rejected PIN throws here, so the next screen is started only for a PIN
					// that passed checkPin.
					pinHelper.checkPin(oldPinViewText);
					Bundle extras = new Bundle();
					// EnterNewPinActivity.onCreate reads this key and requires it, so the entered
					// PIN must go in under exactly this name.
					extras.putByteArray(EnterNewPinActivity.OLD_PIN, oldPinViewText);
					keypad.hide();
					startActivity(((CidwayScreenManager) screenManager).getEnterNewPinActivity(), extras);
				}
				catch (IllegalPinException e) {
					createMessageDialog(getString(R.string.alert_dialog_error_title), errorCodeMessageMap.getMessage(this, e),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									oldPinView.clearText();
									confirmOldPinView.clearText();
									oldPinView.requestFocus();
								}
							}).show();
				}
			}

			// Runs after the mismatch, success and rejection paths alike, overwriting the local
			// copies of both entries in each of those cases.
			RANDOM.nextBytes(oldPinViewText);
			RANDOM.nextBytes(confirmOldPinViewText);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// With the keypad showing, Back only hides it; otherwise the base handling applies.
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
		// Both fields are cleared before leaving so typed digits do not stay on screen.
		oldPinView.clearText();
		confirmOldPinView.clearText();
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
				// Each digit key's char from KeypadView.CharacterMap is narrowed to a byte and
				// appended. Keys other than digits, clear and delete are ignored.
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

		setContentView(token.cidway.R.layout.activities_settings_change_pin_enter_old_pin);

		oldPinView = (SecureTextView) findViewById(token.cidway.R.id.oldPinView);
		confirmOldPinView = (SecureTextView) findViewById(token.cidway.R.id.confirmOldPinView);
		keypad = (KeypadView) findViewById(token.cidway.R.id.keypad);

		keypad.addOnKeyPressListener(this);
		keypad.addOnVisibilityChangeListener(this);

		// A null key listener blocks the system keyboard, so digits can arrive only through
		// onKeyPress.
		oldPinView.setKeyListener(null);
		confirmOldPinView.setKeyListener(null);

		oldPinView.setCursorVisible(false);
		confirmOldPinView.setCursorVisible(false);

		if (configuration.usePinMask()) {
			oldPinView.setTransformationMethod(PasswordTransformationMethod.getInstance());
			confirmOldPinView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		// Returning true consumes every touch. On ACTION_DOWN the field becomes the input target
		// and the keypad opens.
		oldPinView.setOnTouchListener(new View.OnTouchListener() {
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

		confirmOldPinView.setOnTouchListener(new View.OnTouchListener() {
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

		// Covers focus gained without a touch, such as requestFocus from the dialog handlers and
		// at the end of onCreate.
		oldPinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					focusedPinView = (SecureTextView) view;
					keypad.show();
				}
			}
		});

		confirmOldPinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					focusedPinView = (SecureTextView) view;
					keypad.show();
				}
			}
		});

		oldPinView.requestFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Fields are emptied whenever the screen is paused, so on return both PIN entries start
		// blank.
		oldPinView.clearText();
		confirmOldPinView.clearText();
	}
}
