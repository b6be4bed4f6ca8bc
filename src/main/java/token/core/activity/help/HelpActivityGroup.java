/*
 * Hosts the help screens as a group, opening with HelpActivity registered under its simple class
 * name as the view key.
 */
package token.core.activity.help;

import android.os.Bundle;

import token.core.activity.BaseActivityGroup;

public class HelpActivityGroup extends BaseActivityGroup {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceView(HelpActivity.class.getSimpleName(), HelpActivity.class);
	}
	
}
