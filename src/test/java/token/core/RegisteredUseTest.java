/*
 * Runs the app end to end under Robolectric after a registration has already been stored: each
 * test first builds an encrypted secret with CWTOTPRL under the system key of the test module and
 * saves it through the injected SecretsHelper. The tests then drive the tab screens through
 * TestHost and check what they show against codes computed directly with the same OTPHelper,
 * SecretsHelper and OTP classes. PIN entry, password and signature creation, the registration
 * countdown, PIN change and the About screen are covered.
 */
package token.core;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import otputils.sdk.cr.token.CWTOTPRL;
import otputils.sdk.cr.token.OTPTGL;
import roboguice.RoboGuice;
import stubs.registration.RegistrationServer;
import token.TestHost;
import token.core.activity.MainTabActivity;
import token.core.activity.help.HelpActivityGroup;
import token.core.activity.password.CreatePasswordActivity;
import token.core.activity.settings.ChangePinActivity;
import token.core.activity.settings.SettingsActivityGroup;
import token.core.activity.signature.CreateSignatureActivity;
import token.core.helper.OTPHelper;
import token.core.helper.SecretsHelper;

/** The token.core program once registered: secrets saved through its own SecretsHelper. */
@RunWith(RobolectricTestRunner.class)
public class RegisteredUseTest {

    /**
     * A 12-digit serial; the About test expects to read it back unchanged from the stored secrets.
     */
    private static final String SERIAL = "123456789012";
    /**
     * The PIN the secret is created under. Every OTP the tests compute themselves is made with it,
     * so it must match the PIN handed to the application.
     */
    private static final String PIN = "13579";

    private SecretsHelper secretsHelper;
    private OTPHelper otpHelper;

    @Before
    public void register() throws IOException {
        // TestHost must be set up before the injector is used, because the helpers are taken from
        // the injector of its context.
        TestHost.setUp();
        secretsHelper = RoboGuice.getInjector(TestHost.context()).getInstance(SecretsHelper.class);
        otpHelper = RoboGuice.getInjector(TestHost.context()).getInstance(OTPHelper.class);
        // The secret must be built with the same system key the app will decrypt with, so the key
        // is taken from the test module.
        CWTOTPRL library = new CWTOTPRL(RegistrationServer.systemKeyOf(TestHost.module()));
        // One timestamp is reused for both time arguments, the second being 5000 ms before the
        // first.
        long now = System.currentTimeMillis();
        Secrets secrets = new Secrets();
        secrets.setSecrets(library.createSecret(now, now - 5000, "0123456789abcdef0123456789abcd", PIN, SERIAL));
        secrets.setSerialNumber(SERIAL);
        // Saved through the app's own helper, so every later test reads the secrets the same way
        // the app does.
        secretsHelper.saveSecrets(secrets);
    }

    /**
     * The PIN is put on the application before the tab activity starts, so the tabs open as if PIN
     * entry had already succeeded.
     */
    private Activity tabs() {
        ((TokenApplication) TestHost.context()).setPin(PIN.toCharArray());
        return TestHost.start(MainTabActivity.class);
    }

    /**
     * Computes the current OTP the same way the app should, from the stored secrets and the PIN,
     * so screens can be compared against it.
     */
    private String otp() throws IOException {
        return otpHelper.createOtp(secretsHelper.retrieveSecrets().getSecrets(), PIN.toCharArray());
    }

    @Test
    public void pinEntryChecksTheLengthAndOpensTheFourTabs() {
        // Goes through the PIN screen itself; afterwards the application must hold exactly the PIN
        // that was typed.
        TestHost.enterPinAndOpenTabs(PIN);
        assertEquals(PIN, String.valueOf(((TokenApplication) TestHost.context()).getPin()));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void passwordTabShowsTheOtpAndWaitsForTheCountdown() throws Exception {
        final Activity screen = tab(tabs(), CreatePasswordActivity.class.getSimpleName());
        String shown = shownCode(screen, R.id.passwordView);
        // With the default settings the shown password has 8 characters.
        assertEquals(8, shown.length());
        // Under the xhdpi qualifier, the second child of the password view must use the dimension
        // resource as its text size, within 0.01.
        assertEquals(screen.getResources().getDimension(R.dimen.otp_view_text_size),
                ((TextView) ((ViewGroup) screen.findViewById(R.id.passwordView)).getChildAt(1)).getTextSize(), 0.01f);
        // Right after the screen opens the create button is disabled, and awaitEnabled waits for
        // the countdown to enable it.
        assertFalse(screen.findViewById(R.id.createBtn).isEnabled());
        TestHost.awaitEnabled(screen, R.id.createBtn);
        // The OTP is computed both before and after the click because the time step may change in
        // between, and the shown code must match one of them.
        String before = otp();
        click(screen, R.id.createBtn);
        String after = otp();
        shown = shownCode(screen, R.id.passwordView);
        assertTrue(shown, shown.equals(before) || shown.equals(after));
    }

    @Test
    public void passwordButtonStaysEnabledWhenTheLengthHasNoWaitTime() {
        // The field on the injected helper is overwritten, so the activity started next sees a
        // length of 10. The test expects its create button to be enabled at once, unlike the
        // 8-character case above.
        ReflectionHelpers.setField(otpHelper, "otpLength", 10);
        ((TokenApplication) TestHost.context()).setPin(PIN.toCharArray());
        assertTrue(TestHost.start(CreatePasswordActivity.class).findViewById(R.id.createBtn).isEnabled());
    }

    @Test
    public void registrationDelayCountsDownBeforeTheFirstOtp() {
        ((TokenApplication) TestHost.context()).setPin(PIN.toCharArray());
        // Starts the password screen with a registration delay of 1 in the intent; TestHost then
        // checks that the countdown runs before the first OTP.
        TestHost.assertRegistrationDelay(TestHost.start(new Intent(TestHost.context(), CreatePasswordActivity.class)
                .putExtra(CreatePasswordActivity.REGISTRATION_DELAY_EXTRA, 1)));
    }

    @Test
    public void signatureNeedsEveryRequiredFieldAndSignsTheJoinedValues() throws Exception {
        Activity screen = tab(tabs(), CreateSignatureActivity.class.getSimpleName());
        // Row 0 of the challenge box is the amount field and row 1 the reference field; the labels
        // are checked next to confirm that order.
        TableRow amount = (TableRow) ((android.view.ViewGroup) screen.findViewById(R.id.challengeFieldBox)).getChildAt(0);
        TableRow reference = (TableRow) ((android.view.ViewGroup) screen.findViewById(R.id.challengeFieldBox)).getChildAt(1);
        assertEquals(string(R.string.create_signature_amount_label),
                ((TextView) amount.findViewById(R.id.challengeFieldName)).getText().toString());
        assertEquals(string(R.string.create_signature_reference_label),
                ((TextView) reference.findViewById(R.id.challengeFieldName)).getText().toString());
        EditText amountValue = (EditText) amount.findViewById(R.id.challengeFieldValue);
        EditText referenceValue = (EditText) reference.findViewById(R.id.challengeFieldValue);
        View sign = screen.findViewById(R.id.signBtn);

        // The sign button is enabled only once both required fields hold text; filling in the
        // amount alone is not enough.
        assertFalse(sign.isEnabled());
        amountValue.setText("100");
        assertFalse(sign.isEnabled());
        referenceValue.setText("INV7");
        assertTrue(sign.isEnabled());
        String secrets = secretsHelper.retrieveSecrets().getSecrets();
        // The challenge is the field values joined in row order with nothing between them: "100"
        // and "INV7" give "100INV7".
        String before = otpHelper.createOtp(secrets, PIN.toCharArray(), "100INV7");
        click(screen, R.id.signBtn);
        String signature = shownCode(screen, R.id.signatureView);
        // As with the password, the signature may come from either side of a time-step change, so
        // both candidates are accepted.
        assertTrue(signature, signature.equals(before) || signature.equals(otpHelper.createOtp(secrets, PIN.toCharArray(), "100INV7")));
        // The signature must differ from the plain OTP and from the signature of a different
        // amount ("101INV7"), so the challenge is really used.
        assertNotEquals(otp(), signature);
        assertNotEquals(otpHelper.createOtp(secrets, PIN.toCharArray(), "101INV7"), signature);

        // With the reference field focused, Clear empties only that field and keeps the amount,
        // which disables signing again.
        referenceValue.requestFocus();
        click(screen, R.id.clearBtn);
        assertEquals("", referenceValue.getText().toString());
        assertEquals("100", amountValue.getText().toString());
        assertFalse(sign.isEnabled());
    }

    @Test
    public void signatureChallengeIsLowercasedTheSameUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        // In the Turkish locale, String.toLowerCase() without a locale turns "I" into a dotless i,
        // so "inv7" can only come out if formatChallenge does not depend on the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("inv7", new OTPTGL().formatChallenge("INV7"));
        } finally {
            // The default locale is restored in finally so that other tests are not run under
            // Turkish.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void changePinReencryptsTheSecretsAndReturnsToSettings() throws Exception {
        Activity group = tab(tabs(), SettingsActivityGroup.class.getSimpleName());
        // Row 0 of the settings list first shows the change-PIN warning; the positive answer opens
        // ChangePinActivity inside the same group.
        TestHost.clickRow(current(group), 0);
        assertEquals(string(R.string.change_pin_warning), dialogMessage(1000));
        TestHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Activity screen = current(group);
        assertEquals(ChangePinActivity.class, screen.getClass());

        // Each invalid entry is rejected with its own dialog: all fields empty, new PIN and
        // confirmation different, then a trivial PIN of repeated digits.
        click(screen, R.id.nextBtn);
        assertEquals(string(R.string.error_pin_entries_empty), dialogMessage(1000));
        changePin(screen, PIN, PIN, "24680", "24681");
        assertEquals(string(R.string.error_pin_entries_do_not_match), dialogMessage(1000));
        TestHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        changePin(screen, PIN, PIN, "11111", "11111");
        assertEquals(string(R.string.error_pin_trivial), dialogMessage(1000));
        TestHost.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // The OTP at a fixed time under the old PIN is taken before the change, so it can be
        // compared with the one under the new PIN afterwards.
        String oldOtp = otpAt(secretsHelper.retrieveSecrets().getSecrets(), PIN);
        changePin(screen, PIN, PIN, "24680", "24680");
        assertEquals(string(R.string.change_pin_success), dialogMessage(1000));
        Secrets secrets = secretsHelper.retrieveSecrets();
        assertEquals(SERIAL, secrets.getSerialNumber());
        // The same OTP under the new PIN proves the secret was re-encrypted, not replaced; the
        // serial, the application's PIN and the return to the settings list are checked too.
        assertEquals(oldOtp, otpAt(secrets.getSecrets(), "24680"));
        assertEquals("24680", String.valueOf(((TokenApplication) TestHost.context()).getPin()));
        assertTrue(TestHost.shownBy(group).findViewById(R.id.list) != null);
    }

    @Test
    public void aboutShowsTheStoredSerialNumber() {
        Activity group = tab(tabs(), HelpActivityGroup.class.getSimpleName());
        // Row 3 of the help list opens the About screen; its rows are read as a map from title to
        // value.
        TestHost.clickRow(current(group), 3);
        assertEquals(SERIAL, TestHost.aboutRows(current(group)).get(string(R.string.about_item_serial_number_title)));
    }

    /** The OTP of encrypted secrets under a PIN, at one fixed time. */
    private static String otpAt(String secrets, String pin) {
        // Decrypts with the same system key as the app, so a wrong PIN or a wrongly re-encrypted
        // secret yields a different secret and thus a different OTP.
        String secret = new CWTOTPRL(RegistrationServer.systemKeyOf(TestHost.module())).decryptSecret(secrets, pin);
        // An 8-digit decimal OTP at the fixed time 1700000000, so two calls agree whatever the
        // clock says.
        return new OTPTGL().createOTP(secret, 8, false, "", OTPTGL.CHARSET_DECIMAL, 1700000000L);
    }

    private static void changePin(Activity screen, String oldPin, String oldConfirmation, String newPin, String newConfirmation) {
        // The field ids and the values are paired by index: old PIN, its confirmation, new PIN,
        // its confirmation.
        int[] fields = {R.id.oldPinView, R.id.confirmOldPinView, R.id.newPinView, R.id.confirmNewPinView};
        String[] values = {oldPin, oldConfirmation, newPin, newConfirmation};
        for (int i = 0; i < fields.length; i++) {
            focus(screen, fields[i]);
            // Each field is focused before its keys are pressed, so the text goes into that field;
            // press is given the value prefixed with "C".
            press(screen, "C" + values[i]);
        }
        // Next submits the form; the tests then read the resulting dialog.
        click(screen, R.id.nextBtn);
    }
}
