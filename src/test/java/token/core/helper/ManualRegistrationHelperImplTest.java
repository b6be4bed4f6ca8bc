/*
 * Checks how registration codes are shown for manual registration by the
 * ManualRegistrationHelperImpl of both the core and the cidway programs, and that CWTOTPRL's init
 * code check accepts exactly one ending.
 */
package token.core.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import otputils.sdk.cr.token.CWTOTPRL;

/** The init code check and the registration code shown for manual registration, in both programs' helpers. */
public class ManualRegistrationHelperImplTest {

    /**
     * A 19-digit code and a 42-digit code, each with the grouped form it must be shown in.
     */
    private static final String CODE_64 = "1234567890123456789";
    private static final String CODE_128 = "123456789012345678901234567890123456789012";
    /**
     * 19 digits are shown as 4-5-5-5.
     */
    private static final String SHOWN_64 = "1234-56789-01234-56789";
    /**
     * 42 digits are shown as seven groups of 6.
     */
    private static final String SHOWN_128 = "123456-789012-345678-901234-567890-123456-789012";

    @Test
    public void coreShowsCodesInGroupsOfTheirLength() {
        // The third constructor argument selects the layout: false for the 19-digit code, true for
        // the 42-digit one.
        assertEquals(SHOWN_64, new ManualRegistrationHelperImpl(new CWTOTPRL(), 0, false).formatRegistrationCode(CODE_64));
        assertEquals(SHOWN_128, new ManualRegistrationHelperImpl(new CWTOTPRL(), 0, true).formatRegistrationCode(CODE_128));
    }

    @Test
    public void cidwayShowsCodesInGroupsOfTheirLength() {
        assertEquals(SHOWN_64, new token.cidway.helper.ManualRegistrationHelperImpl(new CWTOTPRL(), 0, false)
                .formatRegistrationCode(CODE_64));
        assertEquals(SHOWN_128, new token.cidway.helper.ManualRegistrationHelperImpl(new CWTOTPRL(), 0, true)
                .formatRegistrationCode(CODE_128));
    }

    @Test
    public void initCodeCheckAcceptsOneEndingUnderAShortSystemKey() {
        CWTOTPRL library = new CWTOTPRL("short key");
        int accepted = 0;
        // All 100 two-digit endings of the third part are tried under one system key.
        for (int ending = 0; ending < 100; ending++) {
            if (library.verifyInitCode("123456", "789012", String.format("1234%02d", ending))) {
                accepted++;
            }
        }
        // Exactly one ending passes, so for the rest of the init code the last two digits act as a
        // single check value.
        assertEquals(1, accepted);
    }
}
