/*
 * Starts a plain screen and the tab host under Robolectric, then checks that both finish either
 * after the shutdown timer's idle time or when a screen-off broadcast is sent. Both tests rely on
 * openScreens having run first.
 */
package token;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import token.core.ShutdownTimer;

/** Open screens, the tab host among them, close after the idle time and when the screen goes off. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutTest {

    private Activity screen;
    private Activity tabs;

    @Before
    public void openScreens() {
        TestHost.setUp();
        screen = TestHost.start(TestHost.screens().getEnterServerUrlActivity());
        tabs = TestHost.start(TestHost.screens().getMainTabActivity());
    }

    private void awaitClosed() {
        TestHost.waitUntil(3000, new TestHost.Condition() {
            public boolean holds() {
                return screen.isFinishing() && tabs.isFinishing();
            }
        });
    }

    @Test
    public void idleTimeClosesTheScreensAndActivityPostponesIt() throws InterruptedException {
        // The timer starts with 2, an interaction follows at 1.5 s, and the screen is checked at
        // 2.5 s. It must still be open there, so the interaction postponed the close, and
        // awaitClosed then allows up to 3000 ms more.
        ShutdownTimer.start(2);
        Thread.sleep(1500);
        screen.onUserInteraction();
        Thread.sleep(1000);
        TestHost.idle();
        assertFalse(screen.isFinishing());
        awaitClosed();
    }

    @Test
    public void screenOffClosesTheScreens() {
        TestHost.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitClosed();
    }
}
