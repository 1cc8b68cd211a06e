/*
 * Stand-in for the support library's menu-item helper under its shrunk name (g), which no served jar holds. It keeps
 * only the two calls the app makes: b starts a refresh spinner on a menu item, a stops it. The spinner is a framework
 * ProgressBar set as the item's action view.
 */
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {

    private g() {
    }

    /** Stops the spinner: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the spinner in place of the item's icon. */
    public static void b(MenuItem item) {
        if (!(item.getActionView() instanceof ProgressBar)) {
            // A MenuItem hands out no context: a framework layout inflated as its action view brings the menu's one.
            item.setActionView(android.R.layout.simple_list_item_1);
            Context context = item.getActionView().getContext();
            item.setActionView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        }
    }
}
