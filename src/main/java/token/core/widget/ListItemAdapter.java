package token.core.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows ListItem rows: each row is inflated from the item's layout and bound by the item. Clicks
 * are dispatched by the screens.
 */
public class ListItemAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<ListItem> items;

	public ListItemAdapter(Context context, List<ListItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItem item = items.get(position);
		final View view = inflater.inflate(item.getResource(), parent, false);
		item.initializeView(view);
		return view;
	}
}
