/*
 * Supplies the concrete Activity class for every screen role in ScreenManager, each getter
 * returning a fixed class literal with no state or side effects. Code that starts screens can go
 * through this mapping, so moving a screen to a different Activity means editing one getter here.
 * The classes come from several packages (help, password, registration, settings, signature), and
 * two of them share the simple name CreatePinActivity, which is why one getter uses a fully
 * qualified name.
 */
package token.core;

import android.app.Activity;

import token.core.activity.EnterPinActivity;
import token.core.activity.MainTabActivity;
import token.core.activity.help.AboutActivity;
import token.core.activity.help.FaqActivity;
import token.core.activity.help.ShowHTMLTextActivity;
import token.core.activity.password.CreatePasswordActivity;
import token.core.activity.registration.automatic.CreatePinActivity;
import token.core.activity.registration.automatic.EnterCredentialsActivity;
import token.core.activity.registration.automatic.EnterServerUrlActivity;
import token.core.activity.registration.manual.EnterActivationCodeActivity;
import token.core.activity.registration.manual.EnterInitCode;
import token.core.activity.settings.ChangePinActivity;
import token.core.activity.settings.SettingsActivity;
import token.core.activity.signature.CreateSignatureActivity;

public class ScreenManagerImpl implements ScreenManager {

	@Override
	public Class<? extends Activity> getChangePinActivity() {
		return ChangePinActivity.class;
	}

	@Override
	public Class<? extends Activity> getSettingsActivity() {
		return SettingsActivity.class;
	}

	@Override
	public Class<? extends Activity> getEnterInitCodeActivity() {
		// The class for this role is named EnterInitCode, without the Activity suffix the other
		// screens use, so look for it under that name in the manual registration package.
		return EnterInitCode.class;
	}

	@Override
	public Class<? extends Activity> getEnterPinActivity() {
		return EnterPinActivity.class;
	}

	@Override
	public Class<? extends Activity> getMainTabActivity() {
		return MainTabActivity.class;
	}

	@Override
	public Class<? extends Activity> getAboutActivity() {
		return AboutActivity.class;
	}

	@Override
	public Class<? extends Activity> getFaqActivity() {
		return FaqActivity.class;
	}

	@Override
	public Class<? extends Activity> getShowHTMLTextActivity() {
		return ShowHTMLTextActivity.class;
	}

	@Override
	public Class<? extends Activity> getCreatePasswordActivity() {
		return CreatePasswordActivity.class;
	}

	@Override
	public Class<? extends Activity> getCreateSignatureActivity() {
		return CreateSignatureActivity.class;
	}

	@Override
	public Class<? extends Activity> getAutoRegCreatePinActivity() {
		// The simple name CreatePinActivity resolves to the automatic registration class through
		// the import above.
		return CreatePinActivity.class;
	}

	@Override
	public Class<? extends Activity> getEnterCredentialsActivity() {
		return EnterCredentialsActivity.class;
	}

	@Override
	public Class<? extends Activity> getManualRegCreatePinActivity() {
		// Written fully qualified because the imported simple name CreatePinActivity already
		// refers to the automatic registration class, so the manual one cannot be imported too.
		return token.core.activity.registration.manual.CreatePinActivity.class;
	}

	@Override
	public Class<? extends Activity> getEnterActivationCodeActivity() {
		return EnterActivationCodeActivity.class;
	}

	@Override
	public Class<? extends Activity> getEnterServerUrlActivity() {
		return EnterServerUrlActivity.class;
	}
}
