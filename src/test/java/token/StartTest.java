package token;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
