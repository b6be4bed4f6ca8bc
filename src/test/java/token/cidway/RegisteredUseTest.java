/*
 * Exercises the registered token.cidway program: register() saves encrypted secrets for a fixed
 * serial and PIN before each test. The tests then open the tab host and check PIN entry, the
 * password tab's code and copy menu, the signature tab's required fields, PIN change with
 * re-encryption, and the serial shown under help. Expected codes come from the same stored secrets
 * through OTPHelper. A code can roll over between the test's own computation and the click, so a
 * shown code passes if it matches the value computed before the click or the one after.
 */
package token.cidway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static token.TestHost.click;
import static token.TestHost.current;
import static token.TestHost.dialogMessage;
import static token.TestHost.focus;
import static token.TestHost.press;
import static token.TestHost.shownCode;
import static token.TestHost.string;
import static token.TestHost.tab;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import otputils.sdk.cr.token.CWTOTPRL;
import otputils.sdk.cr.token.OTPTGL;
import roboguice.RoboGuice;
import stubs.registration.RegistrationServer;
import token.TestHost;
import token.cidway.activity.password.CreatePasswordActivity;
import token.cidway.activity.settings.EnterNewPinActivity;
import token.cidway.activity.settings.EnterOldPinActivity;
import token.cidway.activity.signature.CreateSignatureActivity;
import token.cidway.helper.OTPHelper;
import token.cidway.helper.SecretsHelper;
import token.core.activity.MainTabActivity;
import token.core.activity.help.HelpActivityGroup;
import token.core.activity.settings.SettingsActivityGroup;

/** The token.cidway program once registered: secrets saved through its own SecretsHelper. */
@RunWith(RobolectricTestRunner.class)
public class RegisteredUseTest {

    private static final String SERIAL = "123456789012";
    private static final String PIN = "13579";

    /**
     * Both helpers come from the application's RoboGuice injector in register().
     */
    private SecretsHelper secretsHelper;
    private OTPHelper otpHelper;

    @Before
    public void register() throws IOException {
        TestHost.setUp();
        secretsHelper = RoboGuice.getInjector(TestHost.context()).getInstance(SecretsHelper.class);
        otpHelper = RoboGuice.getInjector(TestHost.context()).getInstance(OTPHelper.class);
        long now = System.currentTimeMillis();
        Secrets secrets = new Secrets();
        // createSecret gets the current time, a time 5000 ms earlier, a 30-character key, the PIN
        // and the serial, all as UTF-8 bytes. The result is decrypted later with the same PIN in
        // otpAt, and otp() passes that PIN to OTPHelper.
        secrets.setSecrets(library().createSecret(now, now - 5000, bytes("0123456789abcdef0123456789abcd"), bytes(PIN), bytes(SERIAL)));
        secrets.setSerialNumber(SERIAL);
        secretsHelper.saveSecrets(secrets);
    }

    private static CWTOTPRL library() {
        // Each call builds a new CWTOTPRL from the registration server's system key for the test
        // module; both createSecret and decryptSecret go through such an instance.
        return new CWTOTPRL(RegistrationServer.systemKeyOf(TestHost.module()));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private Activity tabs() {
        ((CidwayApplication) TestHost.context()).setPin(bytes(PIN));
        return TestHost.start(MainTabActivity.class);
    }

    private String otp(String challenge) throws IOException {
        byte[] secrets = secretsHelper.retrieveSecrets().getSecrets();
        // A null challenge selects the plain one-time password, and any other string selects the
        // challenge overload used for signatures; the signature test asserts that the two results
        // differ.
        return challenge == null ? otpHelper.createOtp(secrets, bytes(PIN)) : otpHelper.createOtp(secrets, bytes(PIN), challenge);
    }

    @Test
    public void pinEntryChecksTheLengthAndOpensTheFourTabs() {
        TestHost.enterPinAndOpenTabs(PIN);
        assertArrayEquals(bytes(PIN), ((CidwayApplication) TestHost.context()).getPin());
    }

    @Test
    public void passwordTabShowsTheOtpWaitsForTheCountdownAndCopiesIt() throws Exception {
        final Activity screen = tab(tabs(), CreatePasswordActivity.class.getSimpleName());
        // The create button starts disabled and awaitEnabled waits for it, so a new code can only
        // be requested after the wait; the code shown at first already has 8 characters.
        assertEquals(8, shownCode(screen, R.id.passwordView).length());
        assertFalse(screen.findViewById(R.id.createBtn).isEnabled());
        TestHost.awaitEnabled(screen, R.id.createBtn);
        // before is taken just ahead of the click and otp(null) again just after, so the assertion
        // holds even if the code's time step changes in between.
        String before = otp(null);
        click(screen, R.id.createBtn);
        String shown = shownCode(screen, R.id.passwordView);
        assertTrue(shown, shown.equals(before) || shown.equals(otp(null)));

        // The context menu is built directly into a ContextMenuBuilder instead of through a long
        // press; invoking its first item must copy the shown code to the clipboard.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(R.id.passwordView).createContextMenu(menu);
        assertEquals(string(R.string.context_menu_item_copy), menu.getItem(0).getTitle().toString());
        ((MenuItemImpl) menu.getItem(0)).invoke();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void passwordButtonStaysEnabledWhenTheLengthHasNoWaitTime() {
        // With otpLength forced to 10 by reflection, the button must be enabled at once, unlike
        // the 8-character case, which waits.
        ReflectionHelpers.setField(otpHelper, "otpLength", 10);
        ((CidwayApplication) TestHost.context()).setPin(bytes(PIN));
        assertTrue(TestHost.start(CreatePasswordActivity.class).findViewById(R.id.createBtn).isEnabled());
    }

    @Test
    public void registrationDelayCountsDownBeforeTheFirstOtp() {
        ((CidwayApplication) TestHost.context()).setPin(bytes(PIN));
        // A registration delay of 1 is passed through the intent extra, and the shared helper
        // checks the countdown before the first code.
        TestHost.assertRegistrationDelay(TestHost.start(new Intent(TestHost.context(), CreatePasswordActivity.class)
                .putExtra(MainTabActivity.REGISTRATION_DELAY_EXTRA, 1)));
    }

    @Test
    public void signatureNeedsEveryRequiredFieldAndSignsTheJoinedValues() throws Exception {
        Activity screen = tab(tabs(), CreateSignatureActivity.class.getSimpleName());
        ViewGroup box = (ViewGroup) screen.findViewById(R.id.challengeFieldBox);
        assertEquals(string(R.string.create_signature_amount_label),
                ((TextView) box.getChildAt(0).findViewById(R.id.challengeFieldName)).getText().toString());
        EditText amount = (EditText) box.getChildAt(0).findViewById(R.id.challengeFieldValue);
        EditText reference = (EditText) box.getChildAt(1).findViewById(R.id.challengeFieldValue);
        View sign = screen.findViewById(R.id.signBtn);

        // Signing stays disabled until both fields have text, so the amount alone is not enough.
        assertFalse(sign.isEnabled());
        amount.setText("250");
        assertFalse(sign.isEnabled());
        reference.setText("REF9");
        assertTrue(sign.isEnabled());
        // The challenge is the field values joined in order with no separator: 250 and REF9 give
        // 250REF9. Leaving the challenge out or changing the amount to 251 must both give a
        // different signature.
        String before = otp("250REF9");
        click(screen, R.id.signBtn);
        String signature = shownCode(screen, R.id.signatureView);
        assertTrue(signature, signature.equals(before) || signature.equals(otp("250REF9")));
        assertNotEquals(otp(null), signature);
        assertNotEquals(otp("251REF9"), signature);

        // Clear acts on the focused field only: the amount is emptied and the reference keeps
        // REF9.
        amount.requestFocus();
        click(screen, R.id.clearBtn);
        assertEquals("", amount.getText().toString());
        assertEquals("REF9", reference.getText().toString());
    }

    @Test
    public void changePinReencryptsTheSecretsAndReturnsToSettings() throws Exception {
        Activity group = tab(tabs(), SettingsActivityGroup.class.getSimpleName());
        // Row 0 of the settings list opens a warning dialog, which must be accepted before the old
        // PIN screen appears in the group.
        TestHost.clickRow(current(group), 0);
        assertEquals(string(R.string.change_pin_warning), dialogMessage(1000));
        TestHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Activity oldPinScreen = current(group);
        assertEquals(EnterOldPinActivity.class, oldPinScreen.getClass());

        click(oldPinScreen, R.id.nextBtn);
        assertEquals(string(R.string.error_pin_entries_empty), dialogMessage(1000));
        // 13570 differs from 13579 in its last digit and gives the mismatch error; the dialog must
        // be dismissed before the entries are typed again.
        enterTwice(oldPinScreen, R.id.oldPinView, PIN, R.id.confirmOldPinView, "13570");
        assertEquals(string(R.string.error_pin_entries_do_not_match), dialogMessage(1000));
        TestHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        enterTwice(oldPinScreen, R.id.oldPinView, PIN, R.id.confirmOldPinView, PIN);
        Activity newPinScreen = current(group);
        assertEquals(EnterNewPinActivity.class, newPinScreen.getClass());

        // 22222 is refused as trivial even though both entries match.
        enterTwice(newPinScreen, R.id.newPinView, "22222", R.id.confirmNewPinView, "22222");
        assertEquals(string(R.string.error_pin_trivial), dialogMessage(1000));
        TestHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The code of the old secrets under the old PIN is kept, so that after the change
        // decrypting with 24680 must give the same code: only the encryption changes, not the
        // secret.
        byte[] oldOtp = otpAt(secretsHelper.retrieveSecrets().getSecrets(), PIN);
        enterTwice(newPinScreen, R.id.newPinView, "24680", R.id.confirmNewPinView, "24680");
        assertEquals(string(R.string.change_pin_success), dialogMessage(1000));

        Secrets secrets = secretsHelper.retrieveSecrets();
        assertEquals(SERIAL, secrets.getSerialNumber());
        assertArrayEquals(oldOtp, otpAt(secrets.getSecrets(), "24680"));
        assertArrayEquals(bytes("24680"), ((CidwayApplication) TestHost.context()).getPin());
        // After the success dialog, the screen the group shows holds a list view again.
        assertTrue(TestHost.shownBy(group).findViewById(R.id.list) != null);
    }

    @Test
    public void aboutShowsTheStoredSerialNumber() {
        Activity group = tab(tabs(), HelpActivityGroup.class.getSimpleName());
        // Row 3 of the help list opens the about screen, whose serial number row must show the
        // serial saved in register().
        TestHost.clickRow(current(group), 3);
        assertEquals(SERIAL, TestHost.aboutRows(current(group)).get(string(R.string.about_item_serial_number_title)));
    }

    /** The OTP of encrypted secrets under a PIN, at one fixed time. */
    private static byte[] otpAt(byte[] secrets, String pin) {
        byte[] secret = library().decryptSecret(secrets, bytes(pin));
        // Length 8, the decimal charset and the fixed value 1700000000 make the result depend only
        // on the secret, so the same secret under two PINs compares equal.
        return new OTPTGL().createOTP(secret, 8, false, new char[0], OTPTGL.CHARSET_DECIMAL, 1700000000L);
    }

    /**
     * Both fields are focused and filled in turn before next is clicked, so each step submits a
     * PIN and its confirmation together.
     */
    private static void enterTwice(Activity screen, int field, String pin, int confirmation, String confirmed) {
        focus(screen, field);
        press(screen, "C" + pin);
        focus(screen, confirmation);
        press(screen, "C" + confirmed);
        click(screen, R.id.nextBtn);
    }
}
