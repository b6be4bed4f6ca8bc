/*
 * Common base for the app's screens that gives each one two ways of closing, plus shared dialog
 * and navigation helpers. onCreate registers a receiver that finishes the activity when the screen
 * turns off, and it adds the activity as a ShutdownTimer listener whose onTimeout also finishes
 * it; every user interaction resets that timer. Dialogs, activity starts and back navigation first
 * check whether the activity is embedded in a group. Inside a BaseActivityGroup, starting an
 * activity swaps the group's content view and back delegates to the group; outside one, the usual
 * Activity calls are used. Showing or hiding tabs is delegated to the nearest BaseTabActivity
 * ancestor.
 */
package token.core.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

import token.core.R;
import token.core.ScreenManager;
import token.core.ShutdownTimer;
import token.core.configuration.Configuration;

@SuppressWarnings("deprecation")
public class BaseActivity extends RoboActivity implements ShutdownTimer.ShutdownTimerListener {
    /**
     * This is the dialog id that onCreateDialog handles; calling showDialog with it builds the
     * spinner dialog through createProgressDialog.
     */
    protected static final int PROGRESS_DIALOG = 0;

    @Inject
    protected ScreenManager screenManager;
    @Inject
    protected Configuration configuration;
    @Inject
    protected SharedPreferences sharedPreferences;

    protected ProgressDialog progressDialog;

    private BroadcastReceiver receiver;

    @Override
    public void onTimeout() {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // Finishes the activity as soon as the screen goes off.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                finish();
            }
        };

        // The receiver is registered here and unregistered in onDestroy, so these two calls must
        // stay paired.
        registerReceiver(receiver, filter);
        ShutdownTimer.addTimeoutListener(this);
    }

    @Override
    public void onUserInteraction() {
        // Every user interaction calls ShutdownTimer.reset, the counterpart of the onTimeout
        // callback that finishes this activity.
        ShutdownTimer.reset();
    }

    protected AlertDialog createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.progress_dialog_text));
        progressDialog.setCancelable(false);
        // The listener consumes only the menu key. Because setCancelable(false) is set, the back
        // key does not dismiss the spinner either.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        return progressDialog;
    }

    protected AlertDialog createMessageDialog(final String title, final String message,
            final OnClickListener positiveHandler) {
        // When the activity is embedded in an ActivityGroup, the parent is used as the builder's
        // context instead of this child activity.
        AlertDialog alertDialog = new AlertDialog.Builder(getParent() instanceof ActivityGroup ? getParent() : this).create();
        if (title != null && title.length() > 0) {
            // A null or empty title leaves the dialog with no title view; any other title uses the
            // black custom view from customAlertTitle.
            alertDialog.setCustomTitle(customAlertTitle(title));
        }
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

    protected AlertDialog createMessageDialog(final String title, final String message,
                                              final OnClickListener positiveHandler, final OnClickListener negativeHandler) {
        AlertDialog alertDialog = createMessageDialog(title, message, positiveHandler);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_dialog_button_cancel),
                negativeHandler);
        return alertDialog;
    }

    protected AlertDialog createMessageDialog(final String title, final String message) {
        // The OK handler does nothing, so the button only closes the dialog.
        return createMessageDialog(title, message, new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        });
    }

    protected AlertDialog createMessageDialog(final String message) {
        // Passes a null title, which the three-argument version treats as no title at all.
        return createMessageDialog(null, message);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialog alertDialog = null;
        // Only PROGRESS_DIALOG is recognised; any other id returns null.
        switch (id) {
            case PROGRESS_DIALOG:
                alertDialog = createProgressDialog();
                break;
        }
        return alertDialog;
    }

    @Deprecated
    protected void back(final Class<? extends Activity> activity) {
        // Inside a BaseActivityGroup, the group decides where to go back to, given the activity
        // class passed in; anywhere else the activity just finishes.
        if (getParent() instanceof BaseActivityGroup) {
            BaseActivityGroup baseActivityGroup = (BaseActivityGroup) getParent();
            baseActivityGroup.back(activity);
        } else {
            finish();
        }
    }

    protected void back() {
        if (getParent() instanceof BaseActivityGroup) {
            BaseActivityGroup baseActivityGroup = (BaseActivityGroup) getParent();
            baseActivityGroup.back();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is routed through back() and the menu key is swallowed, and both are reported as
        // handled by returning true. Every other key goes to the superclass.
        boolean returnVal = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        } else if (keyCode != KeyEvent.KEYCODE_MENU) {
            returnVal = super.onKeyDown(keyCode, event);
        }
        return returnVal;
    }

    protected void startActivity(final Class<? extends Activity> clazz, final Bundle extras) {
        Intent intent = new Intent(this, clazz);
        // Extras are added before the branch, so both the embedded start and the normal start
        // carry them.
        intent.putExtras(extras);
        if (getParent() instanceof BaseActivityGroup) {
            BaseActivityGroup baseActivityGroup = (BaseActivityGroup) getParent();
            // Inside a group, the child is started through the group's LocalActivityManager with
            // CLEAR_TOP added, keyed by the intent's string form. Its window's decor view then
            // replaces the group's current content.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Window window = baseActivityGroup.getLocalActivityManager().startActivity(intent.toString(), intent);
            View view = window.getDecorView();
            baseActivityGroup.replaceView(new BaseActivityGroup.ActivityView(clazz, view));
        } else {
            super.startActivity(intent);
        }
    }

    protected void startActivity(final Class<? extends Activity> clazz) {
        // Repeats the embedded-start steps of the version above, without adding any extras.
        Intent intent = new Intent(this, clazz);
        if (getParent() instanceof BaseActivityGroup) {
            BaseActivityGroup baseActivityGroup = (BaseActivityGroup) getParent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Window window = baseActivityGroup.getLocalActivityManager().startActivity(intent.toString(), intent);
            View view = window.getDecorView();
            baseActivityGroup.replaceView(new BaseActivityGroup.ActivityView(clazz, view));
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    protected void hideTabs() {
        Activity parent = getParent();
        // Walks up the parent chain until it meets a BaseTabActivity; if no ancestor is one,
        // nothing happens.
        while (parent != null && !(parent instanceof BaseTabActivity)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            BaseTabActivity tabActivity = (BaseTabActivity) parent;
            tabActivity.hideTabs();
        }
    }

    protected void showTabs() {
        Activity parent = getParent();
        // Uses the same ancestor search as hideTabs.
        while (parent != null && !(parent instanceof BaseTabActivity)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            BaseTabActivity tabActivity = (BaseTabActivity) parent;
            tabActivity.showTabs();
        }
    }

    /**
     * Creates custom title for alert dialog
     *
     * @param message
     *            which message to display
     * @return custom TextView to be used as title
     */
    private TextView customAlertTitle(final String message) {
        TextView alertTitle = new TextView(this);
        alertTitle.setText(message);
        alertTitle.setBackgroundColor(Color.BLACK);
        // The same padding resource is applied on all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.alert_title_padding);
        alertTitle.setPadding(padding, padding, padding, padding);
        alertTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        alertTitle.setTextColor(Color.WHITE);
        alertTitle.setTextSize(getResources().getDimension(R.dimen.alert_title_text_size));
        return alertTitle;
    }
}
