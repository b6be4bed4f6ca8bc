/*
 * Lets the user pick numeric-code or username/password credential entry and starts the matching
 * screen, passing on the registration mode this activity was itself started with. onCreate binds
 * the two radio buttons and reads the mode, so it must run before onNextBtnClick. Being registered
 * means only that stored secrets can be read without an IOException.
 */
package token.cidway.activity.registration.automatic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.google.inject.Inject;

import java.io.IOException;

import token.cidway.CidwayScreenManager;
import token.cidway.R;
import token.cidway.helper.SecretsHelper;
import token.core.activity.BaseRegistrationActivity;

/**
 * Lets the user choose how to enter his credentials, either as a numeric code
 * or as a username and password, and forwards to the matching screen.
 */
public class SelectCredentialsModeActivity extends BaseRegistrationActivity {

	/**
	 * Extra key used both to read the incoming mode and to forward it to the next screen.
	 */
	public static final String REGISTRATION_MODE = "REGISTRATION_MODE";
	
	private RadioButton numericCode;
	private RadioButton usernamePassword;
	/**
	 * Taken from the starting intent in onCreate; it is 0 when the extra is absent.
	 */
	private int registrationMode;
	
	@Inject protected SecretsHelper secretsHelper;

	/**
	 * The target class comes from the injected screen manager cast to CidwayScreenManager; numeric
	 * code is tested first, so it wins over username/password.
	 */
	public void onNextBtnClick(View v) {
		Intent intent = null;
		if(numericCode.isChecked()) {
			intent = new Intent(this, ((CidwayScreenManager)screenManager).getEnterNumericCodeActivity());
		}
		else if (usernamePassword.isChecked()) {
			intent = new Intent(this, ((CidwayScreenManager)screenManager).getEnterUserPasswordActivity());
		}
		intent.putExtra(REGISTRATION_MODE, registrationMode);
		startActivity(intent);
	}

	@Override
	protected boolean isRegistered() {
		boolean registered = false;
		try {
			secretsHelper.retrieveSecrets();
			registered = true;
		}
		catch (IOException e) {}
		return registered;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_registration_select_credentials_mode);
		numericCode = (RadioButton) findViewById(R.id.numericCode);
		usernamePassword = (RadioButton) findViewById(R.id.usernamePassword);
		registrationMode = getIntent().getIntExtra(REGISTRATION_MODE, 0);
	}
	
}
