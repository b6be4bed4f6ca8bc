/*
 * Base for registration screens: it finishes every live registration screen once the device is
 * registered, requests GPS and network location updates while in the foreground, and turns
 * registration failures into dialogs. Each instance adds itself to a shared static list of weak
 * references on creation, and finishRegistration walks that list and finishes whatever is still
 * alive. Location support exists only when fine location permission is granted, and each location
 * call re-checks that permission because locationManager stays null otherwise. Background work
 * goes through BaseAsyncTask, which shows a blocking progress dialog and sends
 * RegistrationException to onRegistrationException.
 */
package token.core.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.inject.Inject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

import token.core.R;
import token.core.exception.ErrorCodeMessageMap;
import token.core.exception.RegistrationException;

/**
 * 
 * @see BaseActivity
 * @see #onRegistrationException
 * @see #createMessageDialog
 * 
 */
public abstract class BaseRegistrationActivity extends BaseActivity {

	private static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

	// Keep references to existing instances of BaseRegistrationActivity to
	// finish them on #finishRegistration()
	private static List<WeakReference<? extends BaseRegistrationActivity>> registrationFinishListeners = new ArrayList<WeakReference<? extends BaseRegistrationActivity>>();

	@Inject
	protected ErrorCodeMessageMap errorCodeMessageMap;

	/**
	 * Set only in onCreate and only when fine location is granted; null otherwise.
	 */
	protected LocationManager locationManager;
	private LocationListener gpsListener;
	private LocationListener networkListener;

	/**
	 * Register a particular instance in the list of finish listeners
	 * 
	 * @see #finishRegistration
	 */
	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		registrationFinishListeners.add(new WeakReference<BaseRegistrationActivity>(
				this));

		if (isGranted(ACCESS_FINE_LOCATION)) {
			gpsListener = new LocationListenerImpl();
			networkListener = new LocationListenerImpl();
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A screen resumed after registration has completed closes itself and every other tracked
		// registration screen.
		if (isRegistered()) {
			finishRegistration();
		} else {
			if (isGranted(ACCESS_FINE_LOCATION)) {
				// With both providers off no fix can arrive, so the user is told, and
				// acknowledging the dialog finishes all registration screens.
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						&& !locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					createMessageDialog(
							getString(R.string.alert_dialog_error_title),
							getString(R.string.error_localization_disabled),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									finishRegistration();
								}
							}).show();
				} else {
					// Asks for updates no more often than 100 ms apart and 1 metre moved; the
					// listeners ignore the fixes, and positions are read later through
					// getLastKnownLocation.
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 100, 1, gpsListener);
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 100, 1,
							networkListener);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (isGranted(ACCESS_FINE_LOCATION)) {
			// Updates stop whenever the screen leaves the foreground and are requested again in
			// onResume.
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
		}
	}

	/**
	 * Checks whether the device is already registered
	 * 
	 * @return true if registered
	 */
	protected abstract boolean isRegistered();

	/**
	 * A hook to finish all tracked registration instances
	 */
	protected void finishRegistration() {
		for (final WeakReference<? extends BaseRegistrationActivity> listener : registrationFinishListeners) {
			// Entries whose activity has already been collected return null and are skipped.
			if (listener.get() != null) {
				listener.get().finish();
			}
		}
	}

	/**
	 * A general logic for error processing during registration
	 * 
	 * @param registrationException
	 */
	protected void onRegistrationException(
			final RegistrationException registrationException) {

		// Only a connection failure with manual registration configured offers the manual path;
		// every other error, and a connection failure without it, shows the message
		// errorCodeMessageMap returns for the exception.
		if (registrationException.getErrorCode() == RegistrationException.ERROR_FAIL_TO_CONNECT
				&& configuration.isManualRegistrationEnabled()) { // if manual
																	// registration
																	// is enabled
																	// and the
																	// automatic
																	// registration
																	// is not
																	// reachable

			// ask whether to open the manual registration screen
			createMessageDialog(
					getString(R.string.alert_dialog_error_title),
					getResources().getString(
							R.string.error_failed_to_connect_try_manual_reg),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							initManualRegistration();

						}
					},
					new DialogInterface.OnClickListener() {
						// The negative button just closes the dialog and leaves the user on this
						// screen.
						public void onClick(DialogInterface dialog, int which) {
							// nothing to do here
						}
					}).show();

		} else {
			createMessageDialog(getString(R.string.alert_dialog_error_title),
					errorCodeMessageMap.getMessage(this,
							registrationException)).show();
		}

	}

	protected void initManualRegistration() {
		startActivity(screenManager.getEnterInitCodeActivity());

	}

	protected Location getLastKnownLocation() {
		Location location = null;

		// GPS is preferred; the network provider is asked only when GPS has no last fix, and null
		// comes back without permission or when neither has a fix.
		if (isGranted(ACCESS_FINE_LOCATION)) {
			location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}

		return location;
	}

	private boolean isGranted(final String permission) {
		return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private class LocationListenerImpl implements LocationListener {

		public void onLocationChanged(final Location location) {
			// Does nothing
		}

		public void onProviderDisabled(final String provider) {
			// One provider going off is tolerated; the dialog appears only once both are disabled.
			if (!locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				createMessageDialog(
						getString(R.string.alert_dialog_error_title),
						getString(R.string.error_localization_disabled),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								finishRegistration();
							}
						}).show();
			}
		}

		public void onProviderEnabled(final String provider) {
			// Does nothing
		}

		public void onStatusChanged(final String provider, final int status,
				final Bundle extras) {
			// Does nothing
		}

	}

	public abstract class BaseAsyncTask<T> extends RoboAsyncTask<T> {

		private ProgressDialog progressDialog;

		public BaseAsyncTask() {
			super(BaseRegistrationActivity.this);
		}

		@Override
		protected void onPreExecute() throws Exception {
			// Indeterminate and not cancelable, so the back key cannot dismiss it while the task
			// runs.
			progressDialog = ProgressDialog.show(BaseRegistrationActivity.this,
					"", getString(R.string.progress_dialog_text), true, false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface dialog,
						final int keyCode, final KeyEvent event) {
					// Returning true swallows the menu key; other keys get the dialog's default
					// handling.
					return keyCode == KeyEvent.KEYCODE_MENU;
				}
			});
		}

		@Override
		protected void onException(final Exception e) throws RuntimeException {
			// Registration errors become dialogs; any other exception is rethrown unchecked.
			if (e instanceof RegistrationException) {
				onRegistrationException((RegistrationException) e);
			} else {
				throw new RuntimeException(e);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Runs after both success and failure, so the dialog opened in onPreExecute is closed
			// either way.
			progressDialog.dismiss();
		}
	}

}
