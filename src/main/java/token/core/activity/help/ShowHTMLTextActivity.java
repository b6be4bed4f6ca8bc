/*
 * Shows a titled, scrollable text screen whose body is parsed as HTML. The caller passes the body
 * under TEXT and the plain title under TITLE; HelpActivity fills both from string resources.
 */
package token.core.activity.help;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import token.core.R;
import token.core.activity.BaseActivity;

public class ShowHTMLTextActivity extends BaseActivity {

    public static final String TEXT = "TEXT";
    public static final String TITLE = "TITLE";

    TextView textView;
    TextView titleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_help_show_text);
        textView = (TextView) findViewById(R.id.textView);
        titleView = (TextView) findViewById(R.id.titleView);
        // Html.fromHtml turns tags in the passed text into styled spans before display.
        textView.setText(Html.fromHtml(getIntent().getStringExtra(TEXT)));
        titleView.setText(getIntent().getStringExtra(TITLE));
        // Lets the text view scroll its own content when the text is longer than the view.
        textView.setMovementMethod(new ScrollingMovementMethod());
    }
}
