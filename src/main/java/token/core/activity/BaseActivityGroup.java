/*
 * Hosts child activities inside one group screen and keeps a stack of the views they produced, so
 * the back key can step through them. replaceView starts a child through the local activity
 * manager, pushes its class and decor view onto history and shows that view. back pops the top
 * entry and shows the one below, or finishes the group when only one remains. onResume rebuilds
 * the stack from its first entry, so each return to the group starts at that home view. history is
 * created in onCreate and must exist before the other methods run.
 */
package token.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivityGroup;

import token.core.ScreenManager;
import token.core.configuration.Configuration;

/**
 * @see RoboActivityGroup
 * 
 */
public class BaseActivityGroup extends RoboActivityGroup {

	@Inject
	protected SharedPreferences sharedPreferences;
	@Inject
	protected Configuration configuration;
	@Inject
	protected ScreenManager screenManager;

	/**
	 * Stack of shown views, oldest first; index 0 is the home view that onResume and the
	 * deprecated back keep.
	 */
	private List<ActivityView> history;

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Returning true tells the framework the key was consumed, so the menu key does nothing
		// and the back key never reaches the default activity handling.
		boolean result = true;

		// the back button navigates inside the group, the menu button is disabled
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			back();
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The home entry is saved before clearing and then pushed again, so history ends up
		// holding just that one view.
		final ActivityView homeView = history.get(0);
		history.clear();
		replaceView(homeView);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		history = new ArrayList<ActivityView>();
	}

	@Deprecated
	protected void back(final Class<? extends Activity> activity) {
		if (history.size() > 1) {
			history.remove(history.size() - 1);

			// Pops from the top while the entry's simple class name differs from the target, and
			// never removes index 0. Example: with [Home, A, B, C] and target A, C is removed
			// first, then B, and the loop stops at A, which is shown; with no match only Home
			// remains.
			for (int i = history.size() - 1; i > 0
					&& !history.get(i).activity.getSimpleName().equals(
							activity.getSimpleName()); i--) {
				history.remove(i);
			}
			setContentView(history.get(history.size() - 1).view);
		} else {
			finish();
		}
	}

	protected void back() {
		if (history.size() > 1) {
			history.remove(history.size() - 1);
			setContentView(history.get(history.size() - 1).view);
		} else {
			finish();
		}
	}

	protected void replaceView(final String id,
			final Class<? extends Activity> activity) {
		// FLAG_ACTIVITY_CLEAR_TOP lets the local activity manager reuse a child already running
		// under this id instead of stacking another one.
		final View view = this.getLocalActivityManager()
				.startActivity(
						id,
						new Intent(this, activity)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();

		replaceView(new ActivityView(activity, view));
	}

	protected void replaceView(final String id,
			final Class<? extends Activity> activity, final Bundle bundle) {
		final Intent i = new Intent(this, activity);
		// The caller's extras are put on the intent before the child starts, so the child reads
		// them from its own intent.
		i.putExtras(bundle);

		final View view = this.getLocalActivityManager()
				.startActivity(id,
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();

		replaceView(new ActivityView(activity, view));
	}
	protected void replaceView(final ActivityView activityView) {
		history.add(activityView);
		setContentView(activityView.view);
	}

	protected static class ActivityView {
		private final Class<? extends Activity> activity;
		private final View view;

		public ActivityView(final Class<? extends Activity> activity,
				final View view) {
			this.activity = activity;
			this.view = view;
		}

		@Override
		public boolean equals(final Object o) {
			// Equality and hashCode compare only the activity class name, so two entries for the
			// same activity with different views count as equal.
			boolean result = false;

			if (o == this) {
				result = true;
			} else if (o != null && o.getClass() == getClass()) {
				final ActivityView anotherActivityView = (ActivityView) o;
				result = anotherActivityView.activity.getName().equals(
						activity.getName());
			}

			return result;
		}

		@Override
		public int hashCode() {
			return activity.getName().hashCode();
		}
	}

}
