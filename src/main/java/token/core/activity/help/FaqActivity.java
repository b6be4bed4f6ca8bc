/*
 * Builds the FAQ screen from two parallel string arrays: each question becomes an anonymous
 * TextListItem that keeps its own answer and, when clicked, opens the HTML text screen with that
 * answer under the answers title. ListItemAdapter only draws the rows. The ListView's item
 * listener passes each tap on to the item at the tapped position.
 */
package token.core.activity.help;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import token.core.R;
import token.core.activity.BaseActivity;
import token.core.widget.ListItem;
import token.core.widget.ListItemAdapter;
import token.core.widget.TextListItem;

/**
 * Lists the frequently asked questions; a tapped question opens the answer at the same index.
 */
public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_list);
        final ListView listView = (ListView) findViewById(R.id.list);
        final TextView titleView = (TextView) findViewById(R.id.titleView);
        final String[] questions = getResources().getStringArray(R.array.faq_questions);
        final String[] answers = getResources().getStringArray(R.array.faq_answers);
        final List<ListItem> items = new ArrayList<ListItem>();

        // Answers are paired with questions by index, so the answers array needs at least as many
        // entries as questions, or answers[i] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < questions.length; i++) {
            // Held in a final local so that each anonymous item captures its own answer and not a
            // later one.
            final String answer = answers[i];
            items.add(new TextListItem(questions[i]) {
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString(ShowHTMLTextActivity.TEXT, answer);
                    b.putString(ShowHTMLTextActivity.TITLE, getString(R.string.faq_answers_title));
                    startActivity(screenManager.getShowHTMLTextActivity(), b);
                }
            });
        }

        listView.setAdapter(new ListItemAdapter(getApplicationContext(), items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter draws, so a tap on row 1 runs
                // item 1's onClick and opens answer 1.
                items.get(position).onClick(view);
            }
        });

        titleView.setText(R.string.faq_title);
    }
}
