/*
 * Hosts the settings screens in an activity group, starting with the screen manager's settings
 * activity, keyed by its simple class name.
 */
package token.core.activity.settings;

import android.app.Activity;
import android.os.Bundle;

import token.core.activity.BaseActivityGroup;

public class SettingsActivityGroup extends BaseActivityGroup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<? extends Activity> clazz = screenManager.getSettingsActivity();
        replaceView(clazz.getSimpleName(), clazz);
    }

}
