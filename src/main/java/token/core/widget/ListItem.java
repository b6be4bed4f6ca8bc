/*
 * Contract for list rows: layout resource, view binding and click handling.
 */
package token.core.widget;

import android.view.View;

public interface ListItem {

    int getResource();

    void initializeView(View view);

    void onClick(View view);
}
