/*
 * Row with a title and a radio button that belongs to a RadioListItemGroup; the group keeps at
 * most one item checked and calls hooks when the checked item changes. An item can be checked
 * before its view exists, and initializeView later copies the stored state onto the button.
 */
package token.core.widget;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import token.core.R;

public class RadioListItem implements ListItem {

    private final String title;
    private final RadioListItemGroup group;
    private boolean checked;
    private RadioButton radio;

    public RadioListItem(String title, RadioListItemGroup menuItemGroup, boolean checked) {
        // Joins the group first, so the following setChecked also unchecks every earlier member.
        this(title, menuItemGroup);

        if (checked) {
            menuItemGroup.setChecked(this);
        }
    }

    public RadioListItem(String title, RadioListItemGroup menuItemGroup) {
        this.title = title;
        this.group = menuItemGroup;

        this.group.add(this);
    }

    @Override
    public int getResource() {
        return R.layout.list_item_radio;
    }

    @Override
    public void initializeView(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

        radio = (RadioButton) view.findViewById(R.id.radioButton);
        // A tap goes through the group, so the previously checked row is cleared before this
        // item's onClick runs.
        radio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                group.setChecked(RadioListItem.this);
                RadioListItem.this.onClick(v);
            }
        });
        radio.setChecked(checked);
    }

    @Override
    public void onClick(View view) {
    }

    protected void onChecked() {
    }

    public static class RadioListItemGroup {

        private List<RadioListItem> items = new ArrayList<RadioListItem>();
        private RadioListItem checked;

        public void add(RadioListItem menuItem) {
            items.add(menuItem);
        }

        /**
         * Private, but reachable from the enclosing class. Buttons are updated only for items
         * whose view has been bound; the other items keep the flag until initializeView runs.
         */
        private void setChecked(RadioListItem menuItem) {
            for (RadioListItem item : items) {
                if (!item.equals(menuItem)) {
                    item.checked = false;
                    if (item.radio != null) {
                        item.radio.setChecked(item.checked);
                    }
                }
            }

            menuItem.checked = true;
            if (menuItem.radio != null) {
                menuItem.radio.setChecked(menuItem.checked);
            }
            checked = menuItem;

            // The group hook runs before the item's own onChecked.
            onRadioMenuItemChecked(menuItem);

            menuItem.onChecked();
        }

        public RadioListItem getChecked() {
            return checked;
        }

        protected void onRadioMenuItemChecked(RadioListItem menuItem) {
        }
    }
}
