/*
 * With an su on PATH, launching must show the rooted-device error and remove the private file
 * "data", and the positive answer must finish the splash.
 */
package token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import token.core.R;

/** Runs in its own test JVM, whose PATH holds an su: the device looks rooted. */
@RunWith(RobolectricTestRunner.class)
public class RootedDeviceTest {

    @Test
    public void theSplashDeletesTheSecretsAndRefusesToGoOn() throws IOException {
        TestHost.setUp();
        // A one-byte "data" file is written first so that its removal can be observed.
        OutputStream out = TestHost.context().openFileOutput("data", Context.MODE_PRIVATE);
        out.write(1);
        out.close();

        final Activity splash = TestHost.launch();
        assertEquals(TestHost.string(R.string.error_rooted_device), TestHost.dialogMessage(5000));
        assertFalse(TestHost.context().getFileStreamPath("data").exists());
        TestHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }
}
