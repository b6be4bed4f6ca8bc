/*
 * Shows a read-only list of application facts: version, API version, configuration version, serial
 * number, vendor and info URL. onCreate builds one title/value map per row with createItem.
 * MySimpleAdapter then binds each map's two keys onto the row layout's title and value views. The
 * serial number comes from secretsHelper and every other value from configuration. If the secrets
 * read fails, the serial row is still added, with an empty value.
 */
package token.core.activity.help;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import token.core.R;
import token.core.activity.BaseActivity;
import token.core.helper.SecretsHelper;

public class AboutActivity extends BaseActivity {


    /**
     * Map key shared by createItem and the adapter's from array; it binds to R.id.aboutItemTitle.
     */
    private static final String ABOUT_ITEM_TITLE = "ABOUT_ITEM_TITLE";

    private static final String ABOUT_ITEM_VALUE = "ABOUT_ITEM_VALUE";

    protected ListView listView;

    protected TextView titleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activities_list);
        listView = (ListView) findViewById(R.id.list);
        titleView = (TextView) findViewById(R.id.titleView);


        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        items.add(createItem(getString(R.string.about_item_version_title), configuration.getApplicationVersion()));
        items.add(createItem(getString(R.string.about_item_api_version_title), configuration.getApplicationApiVersion()));
        items.add(createItem(getString(R.string.about_item_config_version_title), configuration.getConfigurationVersion()));

        // The serial row is added in both branches, so row order stays the same whether or not the
        // secrets can be read.
        try {
            items.add(createItem(getString(R.string.about_item_serial_number_title), secretsHelper.retrieveSecrets().getSerialNumber()));
        } catch (IOException e) {
            items.add(createItem(getString(R.string.about_item_serial_number_title), ""));
        }
        items.add(createItem(getString(R.string.about_item_vendor_title), configuration.getApplicationVendor()));


        items.add(createItem(getString(R.string.about_item_vendor_url_title), configuration.getApplicationInfoUrl()));


        // The from and to arrays pair by index: ABOUT_ITEM_TITLE fills aboutItemTitle and
        // ABOUT_ITEM_VALUE fills aboutItemValue.
        listView.setAdapter(new MySimpleAdapter(this, items, R.layout.activities_help_about_item, new String[]{ABOUT_ITEM_TITLE, ABOUT_ITEM_VALUE}, new int[]{R.id.aboutItemTitle, R.id.aboutItemValue}));

        // A null divider plus zero height draws the rows with no separators between them.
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

    @Inject
    SecretsHelper secretsHelper;

    private class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses SimpleAdapter's binding, then changes only the row's look and click handling.
            View v = super.getView(position, convertView, parent);


            // Takes away the background's pressed colour
            v.setBackgroundResource(android.R.color.transparent);
            // An empty click listener makes the row take taps itself, so a tap on an about row
            // does nothing.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
            return v;
        }

    }
}
