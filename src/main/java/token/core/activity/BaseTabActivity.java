package token.core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.activity.RoboTabActivity;

import token.core.R;
import token.core.ScreenManager;
import token.core.ShutdownTimer;
import token.core.configuration.Configuration;

/**
 * 
 * {@link RoboTabActivity} extension with common for RoboTabActivities
 * attributes.
 * 
 * <p>
 * Current implementation is used for tabs related to Customer flow (i.e.
 * {@link MainTabActivity} within a registered status
 * 
 * 
 */
public class BaseTabActivity extends RoboTabActivity implements
		ShutdownTimer.ShutdownTimerListener {
	@Inject
	protected SharedPreferences sharedPreferences;
	@Inject
	protected Configuration configuration;
	@Inject
	protected ScreenManager screenManager;
	/**
	 * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired, since
	 * unregistering a receiver that was never registered throws.
	 */
	private BroadcastReceiver receiver;

	public void showTabs() {
		findViewById(R.id.popupTabs).setVisibility(View.VISIBLE);
	}

	public void hideTabs() {
		findViewById(R.id.popupTabs).setVisibility(View.GONE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * token.core.ShutdownTimer.ShutdownTimerListener#onTimeout()
	 */
	@Override
	public void onTimeout() {
		// On timeout only this tab activity is finished, and the tabs it hosts close with it.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receiver will shut down an app and force the user to re-enter PIN when
		//  the device is locked
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		this.registerReceiver(receiver, intentFilter);
		ShutdownTimer.addTimeoutListener(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered only on destroy, so turning the screen off still finishes this activity
		// while it sits in the background.
		this.unregisterReceiver(receiver);
	}
	/**
	 * 
	 * @param actClazz
	 *            activity class
	 * @param tag
	 *            tag name
	 * @param titleId
	 *            string resource
	 * @param iconId
	 *            drawable resource
	 * @param extras
	 *            {@link Bundle} parameters set to be propagated into activity's
	 *            intent
	 */
	protected void setupTab(final Class<?> actClazz, final String tag,
			final int titleId, final int iconId, final Bundle extras) {
		this.setupTab(actClazz, tag, getString(titleId),
				getResources().getDrawable(iconId), extras);
	}

	/**
	 * 
	 * @param actClazz
	 *            activity class
	 * @param tag
	 *            tag name
	 * @param titleId
	 *            string resource
	 * @param iconId
	 *            drawable resource
	 */
	protected void setupTab(final Class<?> actClazz, final String tag,
			final int titleId, final int iconId) {
		this.setupTab(actClazz, tag, getString(titleId),
				getResources().getDrawable(iconId), null);
	}

	/**
	 * 
	 * @param actClazz
	 *            activity class
	 * @param tag
	 *            tag name
	 * @param title
	 *            tab title
	 * @param icon
	 *            tab icon
	 * @param extras
	 *            {@link Bundle} parameters set to be propagated into activity's
	 *            intent
	 */
	protected void setupTab(final Class<?> actClazz, final String tag,
			final String title, final Drawable icon, final Bundle extras) {
		// The tab_indicator layout must contain an ImageView with id icon and a TextView with id
		// title, or these casts and lookups fail.
		final View tabview = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, null);
		((ImageView) tabview.findViewById(R.id.icon)).setImageDrawable(icon);
		((TextView) tabview.findViewById(R.id.title)).setText(title);

		Intent intent;
		// With null extras the tab intent carries no extras.
		if (extras != null) {
			intent = new Intent().setClass(this, actClazz).putExtras(extras);
		} else {
			intent = new Intent().setClass(this, actClazz);
		}
		// The tag identifies the tab in the TabHost, so each tab needs its own tag.
		final TabHost.TabSpec spec = getTabHost().newTabSpec(tag)
				.setIndicator(tabview).setContent(intent);
		getTabHost().addTab(spec);
	}

}
