package token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;
import stubs.registration.RegistrationServer;
import token.core.ScreenManager;
import token.core.R;
import token.core.activity.MainTabActivity;
import token.core.activity.help.HelpActivityGroup;
import token.core.activity.settings.SettingsActivityGroup;
import token.core.widget.KeypadView;

/**
 * The host's part for tests and runners: the SDK-sandbox flag that breaks ActivityGroup on this
 * host, starting screens, and letting background work and the main looper run.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Turns off the SDK-sandbox activity flag that Robolectric's package manager cannot serve. */
    public static void setUp() {
        try {
            Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
            Object fake = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl")
                    .getConstructor(Class.forName("com.android.sdksandbox.flags.FeatureFlags"))
                    .newInstance(Class.forName("com.android.sdksandbox.flags.FeatureFlagsImpl").getConstructor().newInstance());
            ReflectionHelpers.callInstanceMethod(fake, "setFlag",
                    ReflectionHelpers.ClassParameter.from(String.class,
                            ReflectionHelpers.getStaticField(flags, "FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT")),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false));
            ReflectionHelpers.setStaticField(flags, "FEATURE_FLAGS", fake);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the program's manifest names. */
    public static Activity launch() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return start(launch);
    }

    /** Starts the activity an intent names, as the system would. */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the main looper holds. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run until the condition holds, or fails after the timeout. */
    public static void waitUntil(long timeoutMillis, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, and starts it. */
    public static Activity next(final Activity from, long timeoutMillis) {
        final Intent[] started = new Intent[1];
        waitUntil(timeoutMillis, new Condition() {
            public boolean holds() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return start(delivered(started[0]));
    }

    /** The intent as the system delivers it: parcelled, so the receiver's extras are copies. */
    private static Intent delivered(Intent sent) {
        Parcel parcel = Parcel.obtain();
        try {
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Asks the stand-in's authority pages: "initcode", or "activation?InitCode=...&RegCode=...". */
    public static String authority(String request) throws IOException {
        URLConnection connection = new URL("http://127.0.0.1:" + port + "/authority/" + request).openConnection();
        InputStream in = connection.getInputStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /** The program's screens, as its module binds them. */
    public static ScreenManager screens() {
        return RoboGuice.getInjector(context()).getInstance(ScreenManager.class);
    }

    /** Starts the screen of the given class, as another screen of the program would. */
    public static Activity start(Class<? extends Activity> screen) {
        return start(new Intent(context(), screen));
    }

    /** The module that the program's roboguice_modules names. */
    public static String module() {
        Context context = context();
        return context.getResources().getStringArray(
                context.getResources().getIdentifier("roboguice_modules", "array", context.getPackageName()))[0];
    }

    /** The registration server stand-in, with this program's key and the users of its file, on a free port. */
    public static RegistrationServer startServer() throws IOException {
        RegistrationServer server = new RegistrationServer(RegistrationServer.systemKeyOf(module()),
                RegistrationServer.readUsers(Paths.get("stubs/registration-server/users.txt")), 2);
        port = server.start(0);
        return server;
    }

    /** Test set-up and the registration server stand-in for each test; stop() may end it early. */
    public static final class Server extends ExternalResource {
        private RegistrationServer server;

        @Override
        protected void before() throws IOException {
            setUp();
            server = startServer();
        }

        public void stop() {
            if (server != null) {
                server.stop();
                server = null;
            }
        }

        @Override
        protected void after() {
            stop();
        }
    }

    /** The port of the last server started. */
    public static int port;

    /** Starts the program, freshly installed, and returns the server-address screen it reaches. */
    public static Activity serverAddressScreen() {
        return next(launch(), 5000);
    }

    /** Types the stand-in's address on the server-address screen and returns the screen it leads to. */
    public static Activity enterServerAddress(Activity screen) {
        type(screen, R.id.serverUrlEditText, "http://127.0.0.1:" + port);
        click(screen, R.id.nextBtn);
        return next(screen, 5000);
    }

    /** Types a PIN and its confirmation on a PIN-creation screen and presses Next. */
    public static Activity createPin(Activity pinScreen, String pin, String confirmation) {
        focus(pinScreen, R.id.pinTextView);
        press(pinScreen, "C" + pin);
        focus(pinScreen, R.id.confirmPinTextView);
        press(pinScreen, "C" + confirmation);
        click(pinScreen, R.id.nextBtn);
        return pinScreen;
    }

    /** Starts the content of a main tab, from the intent its spec holds (the host starts none). */
    public static Activity tab(Activity tabs, String tag) {
        TabHost host = ((TabActivity) tabs).getTabHost();
        return start(shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent());
    }

    /**
     * The screen a group shows now. The host leaves a group's children without their parent;
     * this gives it back, as a device has it.
     */
    public static Activity current(Activity group) {
        Activity child = ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
        shadowOf(child).setParent(group);
        return child;
    }

    /** The view a group shows now. */
    public static View shownBy(Activity group) {
        return ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps a row of the screen's list. */
    public static void clickRow(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The code an OTPView shows, without its display space. */
    public static String shownCode(Activity screen, int id) {
        return ((TextView) ((ViewGroup) screen.findViewById(id)).getChildAt(1)).getText().toString().replace(" ", "");
    }

    /** The PIN rules of a PIN-creation screen: empty, mismatched, wrong length and trivial PINs. */
    public static void assertPinRules(Activity pinScreen) {
        click(pinScreen, R.id.nextBtn);
        assertEquals(string(R.string.error_pin_entries_empty), dialogMessage(2000));
        createPin(pinScreen, "13579", "13578");
        assertEquals(string(R.string.error_pin_entries_do_not_match), dialogMessage(2000));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        createPin(pinScreen, "1357", "1357");
        assertEquals(string(R.string.error_pin_invalid_length2, "5", "5"), dialogMessage(2000));
        createPin(pinScreen, "12345", "12345");
        assertEquals(string(R.string.error_pin_trivial), dialogMessage(2000));
    }

    /** A good PIN on a PIN-creation screen completes registration: the main tabs, then the splash leads to PIN entry. */
    public static void assertRegistrationCompletes(Activity pinScreen) {
        Activity tabs = next(createPin(pinScreen, "13579", "13579"), 10000);
        assertEquals(screens().getMainTabActivity(), tabs.getClass());
        assertEquals(1, tabs.getIntent().getIntExtra(MainTabActivity.REGISTRATION_DELAY_EXTRA, 0));
        assertEquals(screens().getEnterPinActivity(), next(launch(), 5000).getClass());
    }

    /** PIN entry from the splash of a registered program: empty and short PINs refused, the PIN opens the four tabs. */
    public static Activity enterPinAndOpenTabs(String pin) {
        Activity screen = next(launch(), 5000);
        assertEquals(screens().getEnterPinActivity(), screen.getClass());
        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_pin_entries_empty), dialogMessage(2000));
        press(screen, pin.substring(1));
        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_pin_invalid_length2, "5", "5"), dialogMessage(2000));
        assertEquals("", ((TextView) screen.findViewById(R.id.pinView)).getText().toString());

        press(screen, pin);
        click(screen, R.id.nextBtn);
        Activity tabs = next(screen, 2000);
        assertEquals(screens().getMainTabActivity(), tabs.getClass());
        TabHost host = ((TabActivity) tabs).getTabHost();
        for (Class<?> tab : new Class<?>[] {screens().getCreatePasswordActivity(), screens().getCreateSignatureActivity(),
                SettingsActivityGroup.class, HelpActivityGroup.class}) {
            assertNotNull(shadowOf(host).getSpecByTag(tab.getSimpleName()));
        }
        return tabs;
    }

    /** A password screen opened with a registration delay: the notice, no OTP, then the OTP once it has counted down. */
    public static void assertRegistrationDelay(final Activity screen) {
        assertEquals(string(R.string.alert_dialog_registration_success_msg), dialogMessage(1000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.registrationDelayText).getVisibility());
        assertEquals("", shownCode(screen, R.id.passwordView));
        waitUntil(3000, new Condition() {
            public boolean holds() {
                return shownCode(screen, R.id.passwordView).length() == 8;
            }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.registrationDelayText).getVisibility());
    }

    /** Waits until the view is enabled. */
    public static void awaitEnabled(final Activity screen, final int id) {
        waitUntil(3000, new Condition() {
            public boolean holds() {
                return screen.findViewById(id).isEnabled();
            }
        });
    }

    /** The rows an About screen shows, title to value. */
    public static Map<String, String> aboutRows(Activity about) {
        ListView list = (ListView) about.findViewById(R.id.list);
        Map<String, String> rows = new HashMap<String, String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.aboutItemTitle)).getText().toString(),
                    ((TextView) row.findViewById(R.id.aboutItemValue)).getText().toString());
        }
        return rows;
    }

    /** Presses keypad keys: digits, D for delete, C for clear. */
    public static void press(Activity activity, String keys) {
        for (char key : keys.toCharArray()) {
            int code = key == 'D' ? KeypadView.KEYCODE_DEL : key == 'C' ? KeypadView.KEYCODE_CLEAR : KeypadView.KEYCODE_0 + key - '0';
            findKey(activity.findViewById(R.id.keypad), code).performClick();
        }
    }

    private static View findKey(View view, int code) {
        if (view instanceof KeypadView.Key && ((KeypadView.Key) view).getCode() == code) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findKey(((ViewGroup) view).getChildAt(i), code);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Focuses a field, as a touch on it does. */
    public static void focus(Activity activity, int id) {
        activity.findViewById(id).requestFocus();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog shown;

    /** Waits for a new message dialog (not a progress dialog) and returns its message. */
    public static String dialogMessage(long timeoutMillis) {
        waitUntil(timeoutMillis, new Condition() {
            public boolean holds() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });
        shown = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return String.valueOf(shadowOf(shown).getMessage());
    }

    /** Presses a button of the last dialog that dialogMessage returned. */
    public static void answerDialog(int which) {
        shown.getButton(which).performClick();
        idle();
    }

    public static String string(int id, Object... arguments) {
        return context().getString(id, arguments);
    }

    public interface Condition {
        boolean holds();
    }
}
