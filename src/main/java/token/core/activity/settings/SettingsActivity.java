/*
 * Shows the settings screen as a list of clickable items; at present the list holds one item, for
 * changing the PIN. Clicking a row calls that item's own onClick. For the change-PIN item, this
 * opens a warning dialog and starts the change-PIN screen only if the first button is chosen.
 */
package token.core.activity.settings;

import android.content.DialogInterface;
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

public class SettingsActivity extends BaseActivity {

    private ListView listView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_list);
        listView = (ListView) findViewById(R.id.list);
        titleView = (TextView) findViewById(R.id.titleView);

        // Declared final so the item-click listener below can read it; list positions map directly
        // to adapter rows.
        final List<ListItem> items = new ArrayList<ListItem>();

        items.add(new TextListItem(getString(R.string.change_pin_menu_item_label)) {

            @Override
            public void onClick(View v) {
                createMessageDialog(getString(R.string.alert_dialog_warning_title),
                                    getString(R.string.change_pin_warning),
                                    new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The change-PIN activity class is supplied by the screen manager rather
                        // than being named here.
                        startActivity(screenManager.getChangePinActivity());
                    }
                }, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing just stay on this screen
                    }
                }).show();
            }
        });

        // The adapter gets the same list instance that the click listener indexes, so position
        // maps to the item shown.
        ListItemAdapter adapter = new ListItemAdapter(getApplicationContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwards the row click to the item, so new settings entries only need an onClick
                // override to be added to items.
                items.get(position).onClick(view);
            }
        });
        titleView.setText(R.string.settings_title);
    }

}
