package token.core.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import token.core.R;

/**
 * Custom list item that contains a checkbox
 * 
 */
public class CheckBoxListItem implements ListItem {

	private CheckBox checkbox;
	private String title;
	/**
	 * Holds the state while no view is bound. initializeView pushes it to the checkbox, and clicks
	 * write it back.
	 */
	private boolean checked;

	public CheckBoxListItem(String title, boolean checked) {
		this.title = title;
		this.checked = checked;
	}

	@Override
	public int getResource() {
		return R.layout.list_item_checkbox;
	}

	/**
	 * Empty here. It runs after onCheckedChange on every checkbox click, for subclasses to
	 * override.
	 */
	@Override
	public void onClick(View view) {
	}

	@Override
	public void initializeView(View view) {
		checkbox = (CheckBox) view.findViewById(R.id.checkBox);
		checkbox.setChecked(checked);

		final TextView toptext = (TextView) view.findViewById(R.id.title);
		toptext.setText(title);

		checkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The state is updated before onCheckedChange, so isChecked() already returns the
				// new value inside the callback.
				checked = ((CheckBox) view).isChecked();
				onCheckedChange(checked);
				CheckBoxListItem.this.onClick(view);
			}
		});
	}

	/**
	 * Check the checkbox
	 * 
	 * @param check
	 *            new checked state
	 */
	public void setChecked(boolean check) {
		checked = check;
		// checkbox is null until initializeView runs. Afterwards it refers to the last view bound.
		if (checkbox != null) {
			checkbox.setChecked(checked);
		}
	}

	/**
	 * Determine checkbox state
	 * 
	 * @return <tt>true</tt> if checked
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Called when checkbox is checked / unchecked
	 */
	protected void onCheckedChange(boolean checked) {
	}
}
