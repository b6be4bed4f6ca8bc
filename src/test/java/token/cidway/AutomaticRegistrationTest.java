/*
 * Drives the token.cidway automatic registration screens against the local server held by the
 * Server rule: server address, credentials mode choice, numeric code or user name and password,
 * then PIN creation. The credentialsModeScreen and numericCodeScreen helpers chain the earlier
 * steps, so each test starts at the screen it checks. Each wrong entry is checked through the
 * dialog message it raises before the right entry moves the flow on.
 */
package token.cidway;

import static org.junit.Assert.assertEquals;
import static token.TestHost.click;
import static token.TestHost.dialogMessage;
import static token.TestHost.enterServerAddress;
import static token.TestHost.next;
import static token.TestHost.press;
import static token.TestHost.serverAddressScreen;
import static token.TestHost.string;
import static token.TestHost.type;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import token.TestHost;
import token.cidway.activity.registration.automatic.CreatePinActivity;
import token.cidway.activity.registration.automatic.EnterNumericCodeActivity;
import token.cidway.activity.registration.automatic.EnterUserPasswordActivity;
import token.cidway.activity.registration.automatic.SelectCredentialsModeActivity;

@RunWith(RobolectricTestRunner.class)
public class AutomaticRegistrationTest {

    @Rule
    public final TestHost.Server server = new TestHost.Server();

    private static Activity credentialsModeScreen() {
        return enterServerAddress(serverAddressScreen());
    }

    private static Activity numericCodeScreen() {
        Activity screen = credentialsModeScreen();
        // Next is clicked without choosing a mode, and the numeric code test expects this to lead
        // to EnterNumericCodeActivity.
        click(screen, R.id.nextBtn);
        return next(screen, 5000);
    }

    @Test
    public void serverAddressVerifiesTheRegistrationMode() {
        Activity screen = serverAddressScreen();
        // A single space must give the empty-address error, so whitespace alone does not count as
        // an address.
        type(screen, R.id.serverUrlEditText, " ");
        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_server_url_empty), dialogMessage(2000));

        type(screen, R.id.serverUrlEditText, "http://127.0.0.1:" + TestHost.port);
        click(screen, R.id.nextBtn);
        Activity next = next(screen, 5000);
        assertEquals(SelectCredentialsModeActivity.class, next.getClass());
        // The mode the server reports reaches the next screen as an intent extra; this server
        // gives 2, and 0 would only mean the extra was absent.
        assertEquals(2, next.getIntent().getIntExtra(SelectCredentialsModeActivity.REGISTRATION_MODE, 0));
    }

    @Test
    public void numericCodeRegistersAndTheSplashThenLeadsToPinEntry() {
        Activity screen = numericCodeScreen();
        assertEquals(EnterNumericCodeActivity.class, screen.getClass());
        press(screen, "12345678");
        click(screen, R.id.nextBtn);
        Activity pinScreen = next(screen, 5000);
        assertEquals(CreatePinActivity.class, pinScreen.getClass());

        TestHost.assertRegistrationCompletes(pinScreen);
    }

    @Test
    public void userNameAndPasswordLeadToPinCreation() {
        Activity screen = credentialsModeScreen();
        click(screen, R.id.usernamePassword);
        click(screen, R.id.nextBtn);
        screen = next(screen, 5000);
        assertEquals(EnterUserPasswordActivity.class, screen.getClass());

        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_username_password_empty), dialogMessage(2000));
        type(screen, R.id.usernameTextView, "alice");
        type(screen, R.id.passwordTextView, "wrong");
        click(screen, R.id.nextBtn);
        // The server rejects the wrong password, so the dialog gets 5000 ms rather than the 2000
        // ms allowed for the local empty-field check.
        assertEquals(string(R.string.error_invalid_credentials), dialogMessage(5000));

        type(screen, R.id.passwordTextView, "secret1");
        click(screen, R.id.nextBtn);
        assertEquals(CreatePinActivity.class, next(screen, 5000).getClass());
    }

    @Test
    public void numericCodeAndPinErrors() {
        Activity screen = numericCodeScreen();
        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_numeric_code_empty), dialogMessage(2000));
        press(screen, "11112222");
        click(screen, R.id.nextBtn);
        // The code 11112222 is rejected by the server, while the next entry on the same screen is
        // accepted and leads to the PIN screen.
        assertEquals(string(R.string.error_invalid_credentials), dialogMessage(5000));
        press(screen, "C87654321");
        click(screen, R.id.nextBtn);
        Activity pinScreen = next(screen, 5000);

        // The PIN rules are checked by the shared TestHost helper, starting from the first PIN
        // screen reached.
        TestHost.assertPinRules(pinScreen);
    }
}
