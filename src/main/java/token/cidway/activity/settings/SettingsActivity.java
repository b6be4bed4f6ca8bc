/*
 * Shows a one-entry settings list whose only item starts the PIN change. Tapping it opens a
 * warning dialog. Its confirming button starts EnterOldPinActivity, and its other button does
 * nothing besides closing the dialog.
 */
package token.cidway.activity.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import token.cidway.CidwayScreenManager;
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

		final List<ListItem> items = new ArrayList<ListItem>();
		// The item's label and click behaviour live together in this TextListItem, and the list
		// click listener below forwards to it.
		items.add(new TextListItem(getString(R.string.change_pin_menu_item_label)) {
			@Override
			public void onClick(View v) {
				createMessageDialog(
						getString(R.string.alert_dialog_warning_title),
						getString(R.string.change_pin_warning),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(((CidwayScreenManager) screenManager).getEnterOldPinActivity());
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});
		final ListItemAdapter adapter = new ListItemAdapter(getApplicationContext(), items);
		listView.setAdapter(adapter);
		// Clicks are dispatched by position into items, so the adapter and this list must keep the
		// same order.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				items.get(position).onClick(view);
			}
		});

		titleView.setText(R.string.settings_title);
	}

}
