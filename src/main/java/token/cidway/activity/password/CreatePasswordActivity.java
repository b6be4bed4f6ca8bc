/*
 * Shows a one-time password built from the stored secrets and the PIN held by the application, and
 * uses a countdown to limit how often new ones are made. onCreate either creates a password at
 * once or, when the intent carries a registration delay, waits for that countdown and then creates
 * one. Each creation may start a further countdown that keeps the create button disabled until
 * onCountDownFinish enables it again.
 */
package token.cidway.activity.password;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.Random;

import token.cidway.CidwayApplication;
import token.cidway.Secrets;
import token.cidway.helper.OTPHelper;
import token.cidway.helper.SecretsHelper;
import token.core.R;
import token.core.activity.BaseActivity;
import token.core.widget.CountDownTimerView;
import token.core.widget.OTPView;

public class CreatePasswordActivity extends BaseActivity implements
    CountDownTimerView.CountDownTimerListener {
  public final static String REGISTRATION_DELAY_EXTRA = "REGISTRATION_DELAY";

  // used to overwrite the PIN bytes after use
  private static final Random RANDOM = new Random();

  @Inject private OTPHelper otpHelper;
  @Inject private SecretsHelper secretsHelper;

  private OTPView passwordView;
  private Button createBtn;
  private CountDownTimerView countDownTimerView;
  private TextView registrationDelayText;
  /**
   * Set only when a registration delay starts, so that the end of that one countdown creates a
   * password; it is cleared before that creation.
   */
  boolean newOtpOnTimeout;

  /**
   * If a wait time is returned, the button stays disabled until onCountDownFinish runs;
   * otherwise it is enabled.
   */
  public void onOtpGenerationClick(View v) throws Exception {
    final byte[] pin = ((CidwayApplication) this.getApplicationContext()).getPin();
    Secrets secrets = secretsHelper.retrieveSecrets();
    // The PIN and secrets are needed only for this call, so the secrets are sanitized and the PIN
    // array is overwritten right after the password is made.
    String otp = otpHelper.createOtp(secrets.getSecrets(), pin);
    secrets.sanitize();

    // erase the PIN by overwriting it
    RANDOM.nextBytes(pin);

    passwordView.setText(otp);
    if (otpHelper.getTimeToWaitForOTP() > 0) {
      /*
       * Disable OTP button and display delay
       */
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

    passwordView = (OTPView) findViewById(R.id.passwordView);
    createBtn = (Button) findViewById(R.id.createBtn);
    countDownTimerView = (CountDownTimerView) this.findViewById(R.id.countDownTimerView);
    registrationDelayText = (TextView) findViewById(R.id.registrationDelayText);

    registerForContextMenu(passwordView);

    // deactivate otpBtn click while timer is active
    createBtn.setEnabled(false);
    countDownTimerView.setCountDownListener(this);

    // Example: an extra of 30 shows the success dialog and the delay text and counts down 30, and
    // only then is a password created. With no extra, the default of 0 skips this branch.
    if (getIntent().getIntExtra(REGISTRATION_DELAY_EXTRA, 0) > 0) {
      /*
       * Set OTP delay layout & disable button
       */
      this.newOtpOnTimeout = true;
      createMessageDialog(getResources().getString(R.string.alert_dialog_registration_success_title),
          getResources().getString(R.string.alert_dialog_registration_success_msg)).show();
      registrationDelayText.setVisibility(View.VISIBLE);
      countDownTimerView.start(getIntent().getIntExtra(REGISTRATION_DELAY_EXTRA, 0));
    } else {
      try {
        onOtpGenerationClick(createBtn);
      } catch (Exception e) {
        // onCreate cannot throw checked exceptions, so any failure is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public void onCountDownFinish() {
    // re-activate OTP button / hide registration delay text /
    // trigger OTP generation if needed
    createBtn.setEnabled(true);
    registrationDelayText.setVisibility(View.GONE);
    if (this.newOtpOnTimeout) {
      try {
        // The flag is cleared first because creation may start a new countdown. When that
        // countdown ends, it only re-enables the button instead of creating another password.
        newOtpOnTimeout = false;
        onOtpGenerationClick(createBtn);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
}
