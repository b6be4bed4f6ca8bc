package token.core.activity.password;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import token.core.R;
import token.core.TokenApplication;
import token.core.activity.BaseActivity;
import token.core.helper.OTPHelper;
import token.core.helper.SecretsHelper;
import token.core.widget.CountDownTimerView;
import token.core.widget.OTPView;

public class CreatePasswordActivity extends BaseActivity implements CountDownTimerView.CountDownTimerListener {

	public static final String REGISTRATION_DELAY_EXTRA = "REGISTRATION_DELAY";

	private OTPView passwordView;
	private Button createBtn;
	private CountDownTimerView countDownTimerView;
	private TextView registrationDelayText;

	@Inject
	private SecretsHelper secretsHelper;

	@Inject
	private OTPHelper otpHelper;

	boolean newOtpOnTimeout;

	/**
	 * Builds an OTP from the stored secrets and the PIN held by TokenApplication. When the helper
	 * reports a wait time above zero, the button stays disabled until the countdown finishes;
	 * otherwise it is enabled.
	 */
	public void onOtpGenerationClick(View view) throws Exception {

		String otp = otpHelper.createOtp(secretsHelper.retrieveSecrets().getSecrets(), ((TokenApplication) getApplicationContext()).getPin());
		passwordView.setText(otp);


		if (otpHelper.getTimeToWaitForOTP() > 0) {
			createBtn.setEnabled(false);
			countDownTimerView.start(otpHelper.getTimeToWaitForOTP());
		} else {
			createBtn.setEnabled(true);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activities_password_create_password);			  


		this.passwordView = (OTPView) findViewById(R.id.passwordView);

		this.createBtn = (Button) findViewById(R.id.createBtn);

		this.countDownTimerView = (CountDownTimerView) findViewById(R.id.countDownTimerView);

		this.registrationDelayText = (TextView) findViewById(R.id.registrationDelayText);

		registerForContextMenu(passwordView);

		// Disabled at start; the end of a countdown, or an OTP with no wait time, enables it.
		this.createBtn.setEnabled(false);

		this.countDownTimerView.setCountDownListener(this);

		int delay = getIntent().getIntExtra(REGISTRATION_DELAY_EXTRA, 0);

		// After registration, the first OTP is held back until the delay countdown ends; otherwise
		// one is generated at once. Failures are rethrown unchecked and end the activity.
		if (delay > 0) {
			this.newOtpOnTimeout = true; // when regDelay falls to 0 we'll want to generate an OTP
			String title = getResources().getString(R.string.alert_dialog_registration_success_title);
			String msg = getResources().getString(R.string.alert_dialog_registration_success_msg);
			createMessageDialog(title, msg).show();
			this.registrationDelayText.setVisibility(View.VISIBLE);
			this.countDownTimerView.start(getIntent().getIntExtra(REGISTRATION_DELAY_EXTRA, 0));
		} else {
			try {
				onOtpGenerationClick(createBtn);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}

	public void onCountDownFinish() {

		this.createBtn.setEnabled(true);
		this.registrationDelayText.setVisibility(View.GONE);


		if (newOtpOnTimeout) { // registration delay
			try {
				// Cleared before generating, so later countdowns, including the OTP wait, only
				// re-enable the button. It stays cleared even if generation throws.
				this.newOtpOnTimeout = false;
				onOtpGenerationClick(createBtn);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}

}
