/*
 * Drives the token.core automatic registration against the local server held by the Server rule.
 * Here the server address leads to a single EnterCredentialsActivity that holds both the numeric
 * code layout and the user name and password layout, switched by a radio button. The tests cover
 * the empty address, the reported mode, both kinds of credentials with their error dialogs, and
 * the PIN screen reached after a valid code.
 */
package token.core;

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
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import token.TestHost;
import token.core.activity.registration.automatic.CreatePinActivity;
import token.core.activity.registration.automatic.EnterCredentialsActivity;

@RunWith(RobolectricTestRunner.class)
public class AutomaticRegistrationTest {

    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @Test
    public void serverAddressVerifiesTheRegistrationModeAndOffersBothCredentials() {
        Activity screen = serverAddressScreen();
        type(screen, R.id.serverUrlEditText, " ");
        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_server_url_empty), dialogMessage(2000));

        Activity credentials = enterServerAddress(screen);
        assertEquals(EnterCredentialsActivity.class, credentials.getClass());
        // 2 is the mode this server reports; 0 would only mean the extra was absent.
        assertEquals(2, credentials.getIntent().getIntExtra(EnterCredentialsActivity.REGISTRATION_MODE, 0));
        assertEquals(View.VISIBLE, credentials.findViewById(R.id.credentialsModeLayout).getVisibility());
        assertEquals(View.VISIBLE, credentials.findViewById(R.id.numericCodeLayout).getVisibility());
        // Both layouts start visible, and choosing user name and password hides the numeric code
        // layout with GONE while its own layout stays visible.
        click(credentials, R.id.usernamePasswordRadioButton);
        assertEquals(View.GONE, credentials.findViewById(R.id.numericCodeLayout).getVisibility());
        assertEquals(View.VISIBLE, credentials.findViewById(R.id.usernamePasswordLayout).getVisibility());
    }

    @Test
    public void numericCodeRegistersAndTheSplashThenLeadsToPinEntry() {
        Activity screen = enterServerAddress(serverAddressScreen());
        // No radio button is clicked here, so the code goes into the numeric layout that is
        // visible from the start.
        press(screen, "12345678");
        click(screen, R.id.nextBtn);
        Activity pinScreen = next(screen, 5000);
        assertEquals(CreatePinActivity.class, pinScreen.getClass());

        TestHost.assertRegistrationCompletes(pinScreen);
    }

    @Test
    public void userNameAndPasswordLeadToPinCreation() {
        Activity screen = enterServerAddress(serverAddressScreen());
        click(screen, R.id.usernamePasswordRadioButton);
        // The password field must mask its input: its type combines the text class with the
        // password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((TextView) screen.findViewById(R.id.passwordTextView)).getInputType());
        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_username_password_empty), dialogMessage(2000));
        type(screen, R.id.usernameTextView, "bob");
        type(screen, R.id.passwordTextView, "wrong");
        click(screen, R.id.nextBtn);
        // The server rejects the wrong password, so the dialog gets 5000 ms rather than the 2000
        // ms allowed for the local empty check.
        assertEquals(string(R.string.error_invalid_credentials), dialogMessage(5000));

        type(screen, R.id.passwordTextView, "secret2");
        click(screen, R.id.nextBtn);
        assertEquals(CreatePinActivity.class, next(screen, 5000).getClass());
    }

    @Test
    public void numericCodeAndPinErrors() {
        Activity screen = enterServerAddress(serverAddressScreen());
        // Next with nothing typed gives the empty-code error; the rejected code 11112222 and then
        // the accepted one follow on the same screen.
        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_numeric_code_empty), dialogMessage(2000));
        press(screen, "11112222");
        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_invalid_credentials), dialogMessage(5000));
        press(screen, "C87654321");
        click(screen, R.id.nextBtn);
        Activity pinScreen = next(screen, 5000);

        // The PIN rules are checked by the shared TestHost helper, starting from the first PIN
        // screen.
        TestHost.assertPinRules(pinScreen);
    }
}
