/*
 * Shows a splash screen for a configured number of seconds and then routes the user. If rooted
 * devices are not allowed and this one is rooted, deleteSecrets runs and an error dialog finishes
 * the activity. Otherwise a registered user goes to the token screen and an unregistered one goes
 * to registration. onCreate starts a background delay task; when it ends, that task starts the
 * shutdown timer and calls onSplashTimeout, or leaves that call to onResume while the activity is
 * paused. Subclasses supply the checks and navigation steps and may extend
 * VerifyRegistrationModeTask, whose RegistrationException failures become dialogs.
 */
package token.core.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.inject.Inject;

import java.io.IOException;

import roboguice.util.RoboAsyncTask;

import token.core.R;
import token.core.ShutdownTimer;
import token.core.configuration.Configuration;
import token.core.exception.ErrorCodeMessageMap;
import token.core.exception.RegistrationException;

public abstract class AbstractSplashActivity extends BaseActivity {

    @Inject
    protected ErrorCodeMessageMap errorCodeMessageMap;
    @Inject
    protected Configuration configuration;

    // Set while the activity is paused, so that the end of the splash delay
    // does not move on to the next screen.
    private boolean isPaused;
    // Set when the splash delay ended while paused; onResume then moves on.
    private boolean isTimeoutPending;

    protected abstract boolean isRegistered();

    protected abstract void startRegistration();

    protected abstract void startToken();

    protected void onSplashTimeout() {
        // The root check runs only when the configuration forbids rooted devices. deleteSecrets
        // runs before the dialog is shown, so it happens even if the user never taps OK.
        if (!configuration.isRootedDeviceAllowed() && isRooted()) {
            deleteSecrets();
            createMessageDialog(getString(R.string.alert_dialog_error_title),
                    getString(R.string.error_rooted_device), new OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            finish();
                        }
                    }).show();
        } else if (isRegistered()) {
            startToken();
        } else {
            startRegistration();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_splash);
        // The delay runs on a background thread so the splash layout stays responsive; its length
        // comes from the configuration, in seconds.
        new DelayTask(configuration.getSplashScreenDelay()).execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // A delay that ended while paused moves on now.
        if (isTimeoutPending) {
            isTimeoutPending = false;
            onSplashTimeout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected AlertDialog createMessageDialog(final String title, final String message,
            final OnClickListener positiveHandler) {
        // Unlike the base class, this version uses the plain dialog title instead of a custom
        // title view. When the activity is embedded in an ActivityGroup, the parent is used as the
        // dialog's context.
        AlertDialog alertDialog = new AlertDialog.Builder(getParent() instanceof ActivityGroup ? getParent() : this).create();
        if (title != null && title.length() > 0) {
            alertDialog.setTitle(title);
        }
        // The dialog is not cancelable, so the back key cannot dismiss it. The key listener below
        // consumes only the menu key and returns false for every other key.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_dialog_button_ok),
                positiveHandler);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        return alertDialog;
    }

    @Override
    protected AlertDialog createMessageDialog(final String title, final String message,
            final OnClickListener positiveHandler, final OnClickListener negativeHandler) {
        // Adds a Cancel button to the single-button dialog built by the three-argument version.
        AlertDialog alertDialog = createMessageDialog(title, message, positiveHandler);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_dialog_button_cancel),
                negativeHandler);
        return alertDialog;
    }

    @Override
    protected AlertDialog createMessageDialog(final String title, final String message) {
        // The OK handler does nothing, so tapping the button only closes the dialog.
        return createMessageDialog(title, message, new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });
    }

    protected boolean isRooted() {
        boolean rooted;
        try {
            // Being able to start an su process is taken to mean the device is rooted, and the
            // process is destroyed at once. Only an IOException from exec counts as not rooted.
            Runtime.getRuntime().exec("su").destroy();
            rooted = true;
        } catch (IOException e) {
            rooted = false;
        }
        return rooted;
    }

    protected void onVerifyRegistrationModeSuccess(final Integer registrationMode) {
        Intent intent = new Intent(this, screenManager.getEnterCredentialsActivity());
        // The mode is stored as a primitive int extra, so the receiving screen has to read it with
        // an int getter.
        intent.putExtra("REGISTRATION_MODE", registrationMode.intValue());
        startActivity(intent);
    }

    protected abstract void deleteSecrets();

    /**
     * Base for background tasks that check the registration mode. Subclasses supply call, and this
     * class shows a blocking progress dialog before the task runs and removes it in onFinally.
     */
    public abstract class VerifyRegistrationModeTask extends RoboAsyncTask<Integer> {
        private ProgressDialog progressDialog;

        public VerifyRegistrationModeTask() {
            super(AbstractSplashActivity.this);
        }

        @Override
        protected void onPreExecute() throws Exception {
            // The dialog is indeterminate and not cancelable, so the user waits until onFinally
            // dismisses it.
            progressDialog = ProgressDialog.show(AbstractSplashActivity.this, "",
                    getString(R.string.progress_dialog_text), true, false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_MENU;
                }
            });
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Any exception other than RegistrationException is wrapped and rethrown unchecked
            // instead of being shown to the user.
            if (!(e instanceof RegistrationException)) {
                throw new RuntimeException(e);
            }
            RegistrationException registrationException = (RegistrationException) e;
            // A failed connection offers manual registration when it is enabled. OK opens the
            // init-code screen and Cancel finishes. Every other case shows the mapped message.
            if (registrationException.getErrorCode() == RegistrationException.ERROR_FAIL_TO_CONNECT
                    && configuration.isManualRegistrationEnabled()) {
                createMessageDialog(getString(R.string.alert_dialog_error_title),
                        getResources().getString(R.string.error_failed_to_connect_try_manual_reg),
                        new OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                startActivity(screenManager.getEnterInitCodeActivity());
                            }
                        }, new OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        }).show();
            } else {
                // The message text is looked up from the exception by the injected
                // ErrorCodeMessageMap, and tapping OK finishes the activity.
                createMessageDialog(getString(R.string.alert_dialog_error_title),
                        errorCodeMessageMap.getMessage(AbstractSplashActivity.this, registrationException),
                        new OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        }).show();
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after both success and failure, so the dialog opened in onPreExecute is
            // dismissed in either case.
            progressDialog.dismiss();
        }
    }

    private class DelayTask extends RoboAsyncTask<Void> {

        private final long seconds;

        public DelayTask(final long seconds) {
            super(AbstractSplashActivity.this);
            this.seconds = seconds;
        }

        @Override
        public Void call() throws Exception {
            // Seconds are converted to milliseconds, so a delay of 3 sleeps for 3000 ms.
            Thread.sleep(1000 * this.seconds);
            return null;
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            // The application timer starts even when paused. The screen advances when the delay
            // ends in the foreground, or else once the activity resumes.
            ShutdownTimer.start(configuration.getTimeoutApplication());
            if (!isPaused) {
                onSplashTimeout();
            } else {
                isTimeoutPending = true;
            }
        }
    }

}
