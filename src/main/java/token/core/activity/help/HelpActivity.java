/*
 * Builds the help menu: a list of text items that each open another screen when tapped. Each
 * TextListItem carries its own onClick, and the ListView's item-click listener forwards a tap at a
 * position to the item at that index. The two guide entries open ShowHTMLTextActivity with a text
 * and a title resource in a Bundle. FAQ and About open their screens through screenManager.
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

public class HelpActivity extends BaseActivity {

    private TextView titleView;
    private ListView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_list);
        listView = (ListView) findViewById(R.id.list);
        titleView = (TextView) findViewById(R.id.titleView);
        // Final so the click listener below can reach it. The adapter shows this same list, so
        // list positions and indexes match.
        final List<ListItem> items = new ArrayList<ListItem>();


        items.add(new TextListItem(getString(R.string.using_password_title)) {
            public void onClick(View v) {
                Bundle b = new Bundle();
                // TEXT and TITLE are the keys ShowHTMLTextActivity reads; the text string is
                // rendered as HTML there.
                b.putString(ShowHTMLTextActivity.TEXT, getString(R.string.using_password_text));
                b.putString(ShowHTMLTextActivity.TITLE, getString(R.string.using_password_title));
                startActivity(screenManager.getShowHTMLTextActivity(), b);
            }
        });


        // The signature guide is added only when transaction signing is enabled. When it is
        // absent, FAQ and About each move up one position.
        if (configuration.isTransactionSignatureEnabled()) {
            items.add(new TextListItem(getString(R.string.using_signature_title)) {
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString(ShowHTMLTextActivity.TEXT, getString(R.string.using_signature_text));
                    b.putString(ShowHTMLTextActivity.TITLE, getString(R.string.using_signature_title));
                    startActivity(screenManager.getShowHTMLTextActivity(), b);
                }
            });
        }

        items.add(new TextListItem(getString(R.string.faq_title)) {
            public void onClick(View v) {
                startActivity(screenManager.getFaqActivity());
            }
        });

        items.add(new TextListItem(getString(R.string.about_title)) {
            public void onClick(View v) {
                startActivity(screenManager.getAboutActivity());
            }
        });


        ListItemAdapter adapter = new ListItemAdapter(getApplicationContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into items, which relies on the adapter showing
                // the items in list order.
                items.get(position).onClick(view);

            }
        });

        titleView.setText(R.string.help_title);
    }


}
