/*
 * Checks the check-box and radio rows that ListItemAdapter builds: clicking a row's widget must
 * update its item and call the item's hooks, and checking a radio item must uncheck the others in
 * its group. The list calls records each callback in order, so the tests can check both which
 * hooks ran and in what order.
 */
package token.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import token.TestHost;
import token.core.R;

/** Check-box and radio rows, shown through ListItemAdapter. */
@RunWith(RobolectricTestRunner.class)
public class ListItemRowsTest {

    /**
     * Filled by the overridden callbacks; a new list for each test, since JUnit creates a new
     * instance per test method.
     */
    private final List<String> calls = new ArrayList<String>();

    private static View row(ListItemAdapter adapter, int position) {
        // Passing null as the recycled view makes the adapter build a new row; the FrameLayout
        // only serves as its parent.
        return adapter.getView(position, null, new FrameLayout(TestHost.context()));
    }

    @Test
    public void aCheckBoxClickUpdatesTheItemAndCallsBack() {
        CheckBoxListItem item = new CheckBoxListItem("Sound", false) {
            @Override
            protected void onCheckedChange(boolean checked) {
                // Records the argument and the item's own state at the time of the call, to show
                // the item is updated before the callback runs.
                calls.add("changed " + checked + " " + isChecked());
            }
        };
        View row = row(new ListItemAdapter(TestHost.context(), Arrays.<ListItem>asList(item)), 0);
        assertEquals("Sound", ((TextView) row.findViewById(R.id.title)).getText().toString());

        // Two clicks toggle on then off; each toggle must reach both the item and the CheckBox,
        // with one callback per click.
        row.findViewById(R.id.checkBox).performClick();
        assertTrue(item.isChecked());
        row.findViewById(R.id.checkBox).performClick();
        assertFalse(((CheckBox) row.findViewById(R.id.checkBox)).isChecked());
        assertEquals(Arrays.asList("changed true true", "changed false false"), calls);
    }

    @Test
    public void checkingARadioItemUnchecksTheOthersAndCallsTheGroupThenTheItem() {
        RadioListItem.RadioListItemGroup group = new RadioListItem.RadioListItemGroup() {
            @Override
            protected void onRadioMenuItemChecked(RadioListItem item) {
                calls.add("group");
            }
        };
        // The third argument makes First checked from the start; Second begins unchecked.
        RadioListItem first = new RadioListItem("First", group, true);
        RadioListItem second = new RadioListItem("Second", group) {
            @Override
            protected void onChecked() {
                calls.add("second");
            }
        };
        ListItemAdapter adapter = new ListItemAdapter(TestHost.context(), Arrays.<ListItem>asList(first, second));
        // Both rows are built so that the first row's button can be seen to change when the second
        // is clicked.
        View firstRow = row(adapter, 0);
        View secondRow = row(adapter, 1);
        assertTrue(((RadioButton) firstRow.findViewById(R.id.radioButton)).isChecked());
        // Drops any callbacks made while the items and rows were set up, so only the click is
        // checked.
        calls.clear();

        secondRow.findViewById(R.id.radioButton).performClick();
        // Clicking Second must uncheck the view of First, not only its item.
        assertFalse(((RadioButton) firstRow.findViewById(R.id.radioButton)).isChecked());
        assertTrue(((RadioButton) secondRow.findViewById(R.id.radioButton)).isChecked());
        assertEquals(second, group.getChecked());
        // The group hook runs before the item's own onChecked.
        assertEquals(Arrays.asList("group", "second"), calls);
    }
}
