/*
 * Adds five screen lookups to the core ScreenManager, each returning the Activity class for the
 * credentials-mode, numeric-code, user-password, old-PIN or new-PIN screen.
 */
package token.cidway;

import android.app.Activity;

import token.core.ScreenManager;

public interface CidwayScreenManager extends ScreenManager {

    public Class<? extends Activity> getSelectCredentialsModeActivity();

    public Class<? extends Activity> getEnterNumericCodeActivity();

    public Class<? extends Activity> getEnterUserPasswordActivity();

    public Class<? extends Activity> getEnterOldPinActivity();

    public Class<? extends Activity> getEnterNewPinActivity();
}
