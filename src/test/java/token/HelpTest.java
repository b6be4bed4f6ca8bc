/*
 * Tests the help group's rows against the program's own resources. Rows 0 and 1 open the HTML text
 * screen with the password and signature texts, row 2 opens the FAQ and row 3 opens About.
 * openHelp starts a fresh HelpActivityGroup before each test. open(row) taps a row on the group's
 * current child and returns whichever child the group shows after the tap.
 */
package token;

import static org.junit.Assert.assertEquals;
import static token.TestHost.clickRow;
import static token.TestHost.current;
import static token.TestHost.screens;

import android.app.Activity;
import android.text.Html;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import token.core.R;
import token.core.activity.help.HelpActivityGroup;

/** The help tab of each program: the texts, the FAQ and About. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private Activity help;

    @Before
    public void openHelp() {
        TestHost.setUp();
        help = TestHost.start(HelpActivityGroup.class);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Activity open(int row) {
        Activity list = current(help);
        clickRow(list, row);
        return current(help);
    }

    private static String html(int id) {
        // The text screen shows its resource parsed as HTML, so the expected value goes through
        // Html.fromHtml too and plain text is compared with plain text.
        return Html.fromHtml(TestHost.string(id)).toString();
    }

    @Test
    public void passwordAndSignatureTextsAreShown() {
        Activity shown = open(0);
        assertEquals(screens().getShowHTMLTextActivity(), shown.getClass());
        assertEquals(TestHost.string(R.string.using_password_title), text(shown, R.id.titleView));
        assertEquals(html(R.string.using_password_text), text(shown, R.id.textView));
        // After open(0) the group's current child is the text screen, not the list, so the group
        // is started again before row 1 is tapped.
        help = TestHost.start(HelpActivityGroup.class);
        shown = open(1);
        assertEquals(TestHost.string(R.string.using_signature_title), text(shown, R.id.titleView));
    }

    @Test
    public void faqListsTheQuestionsAndOpensTheirAnswers() {
        Activity faq = open(2);
        assertEquals(screens().getFaqActivity(), faq.getClass());
        String[] questions = faq.getResources().getStringArray(R.array.faq_questions);
        ListAdapter rows = ((ListView) faq.findViewById(R.id.list)).getAdapter();
        assertEquals(questions.length, rows.getCount());
        // A null parent works here because ListItemAdapter inflates each row without attaching it.
        // The drawn row's title must be question 1.
        assertEquals(questions[1], ((TextView) rows.getView(1, null, null).findViewById(R.id.title)).getText().toString());

        // The tap runs FaqActivity's item listener, which starts the answer screen inside the help
        // group, so current(help) then returns that answer screen.
        clickRow(faq, 1);
        Activity answer = current(help);
        assertEquals(screens().getShowHTMLTextActivity(), answer.getClass());
        assertEquals(TestHost.string(R.string.faq_answers_title), text(answer, R.id.titleView));
        assertEquals(Html.fromHtml(faq.getResources().getStringArray(R.array.faq_answers)[1]).toString(),
                text(answer, R.id.textView));
    }

    @Test
    public void aboutShowsVersionsVendorAndNoSerialBeforeRegistration() {
        Activity about = open(3);
        assertEquals(screens().getAboutActivity(), about.getClass());
        Map<String, String> shown = TestHost.aboutRows(about);
        // The expected values are the fixed ones of this test build. The serial-number row is
        // empty because nothing has been registered.
        assertEquals("3.1.0", shown.get(TestHost.string(R.string.about_item_version_title)));
        assertEquals("1.1.0", shown.get(TestHost.string(R.string.about_item_api_version_title)));
        assertEquals("3.1.0", shown.get(TestHost.string(R.string.about_item_config_version_title)));
        assertEquals("Token Vendor", shown.get(TestHost.string(R.string.about_item_vendor_title)));
        assertEquals("http://www.vendor.example", shown.get(TestHost.string(R.string.about_item_vendor_url_title)));
        assertEquals("", shown.get(TestHost.string(R.string.about_item_serial_number_title)));
    }
}
