/*
 * Runs the first step of automatic registration: the user enters the server address, prefilled
 * with the configured protocol. On next, blank or protocol-only input is rejected. Any other input
 * is set as the helper's registration URL by appending the configured network file path. A
 * background task then asks the helper for the registration mode, and on success the credentials
 * screen opens with that mode in its intent.
 */
package token.core.activity.registration.automatic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;

import java.io.IOException;

import token.core.R;
import token.core.activity.BaseRegistrationActivity;
import token.core.helper.AutomaticRegistrationHelper;
import token.core.helper.SecretsHelper;

public class EnterServerUrlActivity extends BaseRegistrationActivity {

	@Inject
	private AutomaticRegistrationHelper registrationHelper;
	@Inject
	protected SecretsHelper secretsHelper;

	protected EditText serverUrlEditText;

	public void onNextBtnClick(View view) {
		// Both sides are trimmed before comparing, so input equal to the protocol prefix alone,
		// with or without surrounding spaces, shows the empty-URL error.
		if (this.serverUrlEditText.getText().toString().trim().length() == 0
				|| this.serverUrlEditText.getText().toString().trim().equals(configuration.getRegistrationProtocol().trim()))
			createMessageDialog(getString(R.string.alert_dialog_error_title),
					getString(R.string.error_server_url_empty)).show();
		else {
			// The URL must be set before the task runs, since verifyRegistrationMode is called
			// without arguments; for example, input " host " becomes "host" followed by the
			// configured path.
			registrationHelper.setRegistrationUrl(this.serverUrlEditText.getText().toString().trim() + configuration.getNetworkURLFilePath());
			new VerifyRegistrationModeTask().execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_registration_enter_server_url);
		this.serverUrlEditText = (EditText) findViewById(R.id.serverUrlEditText);
		// Prefills the configured protocol and leaves the cursor after it. Input holding only this
		// prefix counts as empty in onNextBtnClick.
		this.serverUrlEditText.append(configuration.getRegistrationProtocol());
	}

	protected void onVerifyRegistrationModeSuccess(int registrationMode) {
		Intent i = new Intent(EnterServerUrlActivity.this,
				screenManager.getEnterCredentialsActivity());
		i.putExtra(EnterCredentialsActivity.REGISTRATION_MODE, registrationMode);
		startActivity(i);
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

	private class VerifyRegistrationModeTask extends
			BaseRegistrationActivity.BaseAsyncTask<Integer> {

		@Override
		public Integer call() throws Exception {
			// The mode is boxed to fit the Integer task type and unboxed again when passed to
			// onVerifyRegistrationModeSuccess.
			return Integer.valueOf(registrationHelper.verifyRegistrationMode());
		}

		@Override
		protected void onSuccess(Integer registrationMode) throws Exception {
			onVerifyRegistrationModeSuccess(registrationMode);
		}

	}

}
