package token;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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
        return start(started[0]);
    }

    public interface Condition {
        boolean holds();
    }
}
