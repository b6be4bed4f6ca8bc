/*
 * Shows a read-only About list of six title/value rows: version, API version, configuration
 * version, serial number, vendor and vendor URL. createItem builds each row as a map under two
 * fixed keys, and the adapter binds those keys to the title and value views of each row. The
 * serial number is read from the stored secrets, which are sanitized once it has been taken.
 */
package token.cidway.activity.help;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import token.cidway.Secrets;
import token.cidway.helper.SecretsHelper;
import token.core.R;
import token.core.activity.BaseActivity;

public class AboutActivity extends BaseActivity {
    /**
     * These keys are shared by createItem and the adapter's from array, and must match for values
     * to reach the row views.
     */
    private static final String ABOUT_ITEM_TITLE = "ABOUT_ITEM_TITLE";
    private static final String ABOUT_ITEM_VALUE = "ABOUT_ITEM_VALUE";

    protected ListView listView;
    protected TextView titleView;

	@Inject SecretsHelper secretsHelper;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_list);

        listView = (ListView) this.findViewById(R.id.list);
        titleView = (TextView) this.findViewById(R.id.titleView);

        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        items.add(createItem(
                this.getString(R.string.about_item_version_title),
                this.configuration.getApplicationVersion()));
        items.add(createItem(
                this.getString(R.string.about_item_api_version_title),
                this.configuration.getApplicationApiVersion()));
        items.add(createItem(
                this.getString(R.string.about_item_config_version_title),
                this.configuration.getConfigurationVersion()));
		// If the secrets cannot be read, the serial number row still appears with an empty value,
		// so the list keeps the same six rows in the same order.
		try {
			Secrets secrets = secretsHelper.retrieveSecrets();
	        items.add(createItem(
		                this.getString(R.string.about_item_serial_number_title),
		                secrets.getSerialNumber()));
			secrets.sanitize();
		} catch (IOException e) {
			items.add(createItem(
					this.getString(R.string.about_item_serial_number_title),
					""));
				
		}
        items.add(createItem(
                this.getString(R.string.about_item_vendor_title),
                this.configuration.getApplicationVendor()));
        items.add(createItem(
                this.getString(R.string.about_item_vendor_url_title),
                this.configuration.getApplicationInfoUrl()));

        // Rows appear in the order of the adds above, and the from keys map position by position
        // onto the two view ids.
        ListAdapter adapter = new MySimpleAdapter(this,
                items,
                R.layout.activities_help_about_item,
                new String[]{ABOUT_ITEM_TITLE, ABOUT_ITEM_VALUE},
                new int[]{R.id.aboutItemTitle, R.id.aboutItemValue});

        listView.setAdapter(adapter);
        // Clearing the divider and setting its height to zero removes the lines between rows.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        
        titleView.setText(R.string.about_title);

    }

    private HashMap<String, String> createItem(String title, String value) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put(ABOUT_ITEM_TITLE, title);
        item.put(ABOUT_ITEM_VALUE, value);

        return item;
    }

    private class MySimpleAdapter extends SimpleAdapter {
        public MySimpleAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter creates or reuses the row view and fills in the title and value;
            // this override only changes how the row looks and reacts.
            View v = super.getView(position, convertView, parent);
            // Every row gets a transparent background, whether it is new or recycled.
            v.setBackgroundResource(android.R.color.transparent);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // consume click events, not to trigger default
                    // list action
                }
            });
            return v;
        }
    }

}
