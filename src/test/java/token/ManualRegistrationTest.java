/*
 * Drives manual registration end to end against the registration server that the Server rule
 * starts on a free port before each test and stops afterwards. The first test stops the server
 * early so that the connection attempt fails. The second fetches a valid init code and its
 * matching activation code from the server's authority pages. It checks that empty and wrong codes
 * are refused before the right ones lead on to the main tabs.
 */
package token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static token.TestHost.click;
import static token.TestHost.createPin;
import static token.TestHost.dialogMessage;
import static token.TestHost.focus;
import static token.TestHost.next;
import static token.TestHost.press;
import static token.TestHost.screens;
import static token.TestHost.string;
import static token.TestHost.type;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import token.core.R;

/** Manual registration, offered when the server can't be reached, with the codes of the stand-in's authority; runs for each program. */
@RunWith(RobolectricTestRunner.class)
public class ManualRegistrationTest {

    @Rule
    public final TestHost.Server server = new TestHost.Server();

    /**
     * The 18-character init code goes into three fields of six. Each field is focused and cleared
     * with C before its digits are pressed, so any earlier input in it is replaced.
     */
    private static void enterInitCode(Activity screen, String initCode) {
        focus(screen, R.id.part1View);
        press(screen, "C" + initCode.substring(0, 6));
        focus(screen, R.id.part2View);
        press(screen, "C" + initCode.substring(6, 12));
        focus(screen, R.id.part3View);
        press(screen, "C" + initCode.substring(12, 18));
        click(screen, R.id.nextBtn);
    }

    @Test
    public void anUnreachableServerOffersManualRegistration() {
        // The port still holds the number the rule picked, so the address typed below points at a
        // closed port and the connection fails.
        server.stop();
        Activity screen = TestHost.serverAddressScreen();
        type(screen, R.id.serverUrlEditText, "http://127.0.0.1:" + TestHost.port);
        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_failed_to_connect_try_manual_reg), dialogMessage(5000));
        // The negative answer keeps the user on the address screen, which is why no activity has
        // been started.
        TestHost.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Trying again brings up the same dialog, and this time the positive answer leads to
        // init-code entry.
        click(screen, R.id.nextBtn);
        dialogMessage(5000);
        TestHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screens().getEnterInitCodeActivity(), next(screen, 2000).getClass());
    }

    @Test
    public void initCodePinAndActivationCodeRegister() throws IOException {
        String initCode = TestHost.authority("initcode");
        Activity initScreen = TestHost.start(screens().getEnterInitCodeActivity());
        click(initScreen, R.id.nextBtn);
        assertEquals(string(R.string.error_empty_init_code), dialogMessage(2000));
        // Only the last two digits are changed, to (value + 1) % 100 padded by %02d, so the code
        // keeps its 18 characters but must be rejected. For example, 99 becomes 00.
        int check = Integer.parseInt(initCode.substring(16));
        enterInitCode(initScreen, initCode.substring(0, 16) + String.format("%02d", (check + 1) % 100));
        assertEquals(string(R.string.error_invalid_init_code), dialogMessage(2000));

        enterInitCode(initScreen, initCode);
        Activity pinScreen = next(initScreen, 2000);
        assertEquals(screens().getManualRegCreatePinActivity(), pinScreen.getClass());

        Activity activation = next(createPin(pinScreen, "13579", "13579"), 5000);
        assertEquals(screens().getEnterActivationCodeActivity(), activation.getClass());
        String registrationCode = ((TextView) activation.findViewById(R.id.registrationCodeView)).getText().toString();
        // The registration code must be four digits followed by three groups of five digits,
        // joined by hyphens.
        assertTrue(registrationCode, registrationCode.matches("[0-9]{4}-[0-9]{5}-[0-9]{5}-[0-9]{5}"));

        click(activation, R.id.nextBtn);
        assertEquals(string(R.string.error_empty_activation_code), dialogMessage(2000));
        String answer = TestHost.authority("activation?InitCode=" + initCode + "&RegCode=" + registrationCode);
        // The authority's answer carries the activation number after its first '='.
        int number = Integer.parseInt(answer.substring(answer.indexOf('=') + 1));
        // There is no C here because the field is still empty after the empty-code error. The
        // wrong value is number + 1, wrapped at 256.
        press(activation, String.valueOf((number + 1) % 256));
        click(activation, R.id.nextBtn);
        assertEquals(string(R.string.error_invalid_activation_code), dialogMessage(2000));

        // C clears the wrong value before the right number is typed.
        press(activation, "C" + number);
        click(activation, R.id.nextBtn);
        assertEquals(screens().getMainTabActivity(), next(activation, 2000).getClass());
        // A fresh launch now reaches PIN entry, which shows that the registration was stored.
        assertEquals(screens().getEnterPinActivity(), next(TestHost.launch(), 5000).getClass());
    }
}
