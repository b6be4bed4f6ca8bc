/*
 * List row that inflates the text layout and shows a fixed title in its title view.
 */
package token.core.widget;

import android.view.View;
import android.widget.TextView;

import token.core.R;

public class TextListItem implements ListItem {
    private final String title;

    public TextListItem(String title) {
        this.title = title;
    }

    @Override
    public int getResource() {
        return R.layout.list_item_text;
    }

    @Override
    public void initializeView(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
    }

    @Override
    public void onClick(View view) {
    }
}
