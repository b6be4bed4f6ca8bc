/*
 * Maps each screen of the token flows to the Activity class that implements it: PIN entry,
 * password and signature creation, manual and automatic registration, about and settings. Each
 * getter returns a fixed class literal, so changing which screen appears means changing only that
 * return. The block after the Cidway-specific marker supplies the five extra screens declared by
 * CidwayScreenManager. The other getters replace inherited ones.
 */
package token.cidway;

import android.app.Activity;

import token.cidway.activity.EnterPinActivity;
import token.cidway.activity.help.AboutActivity;
import token.cidway.activity.password.CreatePasswordActivity;
import token.cidway.activity.registration.automatic.EnterNumericCodeActivity;
import token.cidway.activity.registration.automatic.EnterServerUrlActivity;
import token.cidway.activity.registration.automatic.EnterUserPasswordActivity;
import token.cidway.activity.registration.automatic.SelectCredentialsModeActivity;
import token.cidway.activity.registration.manual.CreatePinActivity;
import token.cidway.activity.registration.manual.EnterActivationCodeActivity;
import token.cidway.activity.registration.manual.EnterInitCode;
import token.cidway.activity.settings.EnterNewPinActivity;
import token.cidway.activity.settings.EnterOldPinActivity;
import token.cidway.activity.settings.SettingsActivity;
import token.cidway.activity.signature.CreateSignatureActivity;
import token.core.ScreenManagerImpl;

/**
 * Extending ScreenManagerImpl means any screen getter not overridden here keeps the inherited
 * result.
 */
public class CidwayScreenManagerImpl extends ScreenManagerImpl implements CidwayScreenManager {

    @Override
    public Class<? extends Activity> getEnterPinActivity() {
        return EnterPinActivity.class;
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
    public Class<? extends Activity> getEnterServerUrlActivity() {
        return EnterServerUrlActivity.class;
    }

    @Override
    public Class<? extends Activity> getEnterActivationCodeActivity() {
        return EnterActivationCodeActivity.class;
    }

    @Override
    public Class<? extends Activity> getEnterInitCodeActivity() {
        // The returned class is named EnterInitCode, without the Activity suffix the other screens
        // use.
        return EnterInitCode.class;
    }

    @Override
    public Class<? extends Activity> getManualRegCreatePinActivity() {
        return CreatePinActivity.class;
    }

    @Override
    public Class<? extends Activity> getAutoRegCreatePinActivity() {
        // Written fully qualified because the manual-registration CreatePinActivity is already
        // imported under the same simple name. The two PIN-creation screens are distinct classes.
        return token.cidway.activity.registration.automatic.CreatePinActivity.class;
    }

    @Override
    public Class<? extends Activity> getAboutActivity() {
        return AboutActivity.class;
    }

    /* CIDWAY SPECIFIC */

    @Override
    public Class<? extends Activity> getSelectCredentialsModeActivity() {
        return SelectCredentialsModeActivity.class;
    }

    @Override
    public Class<? extends Activity> getEnterNumericCodeActivity() {
        return EnterNumericCodeActivity.class;
    }

    @Override
    public Class<? extends Activity> getEnterUserPasswordActivity() {
        return EnterUserPasswordActivity.class;
    }

    @Override
    public Class<? extends Activity> getEnterOldPinActivity() {
        return EnterOldPinActivity.class;
    }

    @Override
    public Class<? extends Activity> getEnterNewPinActivity() {
        return EnterNewPinActivity.class;
    }

    /**
     * Not one of CidwayScreenManager's own methods, so this overrides an inherited getter and
     * swaps in the Cidway settings screen.
     */
    @Override
    public Class<? extends Activity> getSettingsActivity() {
        return SettingsActivity.class;
    }
}
