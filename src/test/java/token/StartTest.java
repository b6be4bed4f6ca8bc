/*
 * Checks where the launcher leads on a fresh install: straight to the server-address screen, and
 * to the same screen when the splash is paused during its delay and resumed.
 */
package token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs for each program, against its own manifest and resources. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestHost.setUp();
    }

    @Test
    public void freshInstallStartsOnServerAddressScreen() {
        Activity splash = TestHost.launch();
        Activity next = TestHost.next(splash, 5000);
        assertEquals(TestHost.screens().getEnterServerUrlActivity(), next.getClass());
    }

    @Test
    public void splashLeftDuringItsDelayMovesOnWhenResumed() throws Exception {
        // The splash is built by hand instead of through TestHost.launch so that its controller is
        // kept and can pause and resume it.
        Intent launch = TestHost.context().getPackageManager().getLaunchIntentForPackage(TestHost.context().getPackageName());
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        splash.pause();
        // The main looper is run for two seconds while the splash is paused. No activity may start
        // in that time, so the delayed move has to wait for the resume.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            TestHost.idle();
        }
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        splash.resume();
        // Once resumed, the splash must start the server-address screen within five seconds.
        assertEquals(TestHost.screens().getEnterServerUrlActivity(), TestHost.next(splash.get(), 5000).getClass());
    }
}
