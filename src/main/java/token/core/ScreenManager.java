/*
 * Maps each app screen to the Activity class that shows it, so callers ask for a screen by role
 * instead of naming the class. Registration has an automatic and a manual branch, each with its
 * own pin-creation screen.
 */
package token.core;

import android.app.Activity;

public interface ScreenManager {

	Class<? extends Activity> getChangePinActivity();

	Class<? extends Activity> getSettingsActivity();

	Class<? extends Activity> getEnterInitCodeActivity();

	Class<? extends Activity> getEnterPinActivity();

	Class<? extends Activity> getMainTabActivity();

	Class<? extends Activity> getAboutActivity();

	Class<? extends Activity> getFaqActivity();

	Class<? extends Activity> getShowHTMLTextActivity();

	Class<? extends Activity> getCreatePasswordActivity();

	Class<? extends Activity> getCreateSignatureActivity();

	/**
	 * Pin creation in the automatic registration branch; see getManualRegCreatePinActivity for the
	 * manual branch.
	 */
	Class<? extends Activity> getAutoRegCreatePinActivity();

	Class<? extends Activity> getEnterCredentialsActivity();

	Class<? extends Activity> getManualRegCreatePinActivity();

	Class<? extends Activity> getEnterActivationCodeActivity();

	Class<? extends Activity> getEnterServerUrlActivity();
}
