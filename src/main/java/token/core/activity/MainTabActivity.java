package token.core.activity;

import android.os.Bundle;

import token.core.R;
import token.core.activity.help.HelpActivityGroup;
import token.core.activity.settings.SettingsActivityGroup;

/**
 * This tab activity is a a container for all shown tabs
 * 
 * <p>
 * It extends the {@link BaseTabActivity} and uses the {@link ScreenManager} in
 * order to set the correct activities dynamically.
 * 
 * 
 */
public class MainTabActivity extends BaseTabActivity {

	public final static String REGISTRATION_DELAY_EXTRA = "REGISTRATION_DELAY";


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show tabs
		setContentView(R.layout.activities_tab_host);

		// The registration delay from the launching intent is passed on to the password tab,
		// defaulting to 0 when the intent lacks it.
		final Bundle extras = new Bundle();
		extras.putInt(REGISTRATION_DELAY_EXTRA, getIntent().getIntExtra(
				REGISTRATION_DELAY_EXTRA, 0));

		// Each tag is the activity's simple class name, which stays unique because every tab uses
		// a different class.
		setupTab(screenManager.getCreatePasswordActivity(), screenManager
				.getCreatePasswordActivity().getSimpleName(),
				R.string.password_tab_widget_title,
				R.drawable.ic_tab_password, extras);

		if (configuration.isTransactionSignatureEnabled()) {
			// Transaction code is optional i.e. can be turned off/on using
            // configuration
			setupTab(screenManager.getCreateSignatureActivity(), screenManager
					.getCreateSignatureActivity().getSimpleName(),
					R.string.signature_tab_widget_title,
					R.drawable.ic_tab_signature);
		}

		// Tabs appear in the order of these calls; the signature tab sits second only when it is
		// enabled.
		setupTab(SettingsActivityGroup.class, SettingsActivityGroup.class
				.getSimpleName(), R.string.settings_tab_widget_title,
				R.drawable.ic_tab_settings);

		setupTab(HelpActivityGroup.class,
				HelpActivityGroup.class.getSimpleName(),
				R.string.help_tab_widget_title, R.drawable.ic_tab_help);

	}



}
