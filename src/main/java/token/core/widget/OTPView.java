/*
 * Shows a one-time password in a centered text view framed by colored bands, with the shown code
 * split into two halves by a space. A copy item in the context menu puts the code on the clipboard
 * without spaces.
 */
package token.core.widget;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import token.core.R;

public class OTPView extends LinearLayout {
	
	private TextView otpTextView;

	public OTPView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		this.otpTextView = new TextView(context);
		
		// The outer padding shows the border color, and the two spacer layouts show the background
		// color. Together they stack as border band, background band, text, background band,
		// border band.
		setPadding(0, getResources().getDimensionPixelSize(R.dimen.otp_view_line_height), 0, getResources().getDimensionPixelSize(R.dimen.otp_view_line_height));
		
		setOrientation(VERTICAL);
		
		otpTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		otpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.otp_view_text_size));
		otpTextView.setTextColor(getResources().getColor(R.color.otp_color));
		otpTextView.setBackgroundColor(getResources().getColor(R.color.company_color));
		setBackgroundColor(getResources().getColor(R.color.otp_border_color));
		// An empty LinearLayout's wrap-content height comes only from its padding, so each spacer
		// is twice the line space tall.
		LinearLayout ltop = new LinearLayout(context);
		ltop.setPadding(0, getResources().getDimensionPixelSize(R.dimen.otp_view_line_space), 0, getResources().getDimensionPixelSize(R.dimen.otp_view_line_space));
		ltop.setBackgroundColor(getResources().getColor(R.color.background_color));
		addView(ltop);
		addView(otpTextView);
		LinearLayout lBottom = new LinearLayout(context);
		lBottom.setPadding(0, getResources().getDimensionPixelSize(R.dimen.otp_view_line_space), 0, getResources().getDimensionPixelSize(R.dimen.otp_view_line_space));
		lBottom.setBackgroundColor(getResources().getColor(R.color.background_color));
		addView(lBottom);
	}
	
	public void setText(CharSequence text) {
		String aux = text.toString();
		// The first half gets length/2 characters, rounded down: "123456" becomes "123 456" and
		// "12345" becomes "12 345".
		otpTextView.setText(aux.substring(0, aux.length()/2) + " " + aux.substring(aux.length()/2));
	}

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        // The copy item is offered only when some text is shown.
        if (otpTextView.getText().length() > 0) {
            MenuItem menuItem = menu.add(0, getId(), 0, getContext().getString(R.string.context_menu_item_copy));
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Removes every space, including the one inserted by setText, so "123 456" is
                    // copied as "123456".
                    clipboard.setText(otpTextView.getText().toString().replace(" ", ""));
                    return false;
                }
            });
        }
    }
}
