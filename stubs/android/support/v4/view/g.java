// Stand-in for the support library's MenuItemCompat (obfuscated as g): the refresh item's action
// view (a spinner, declared in the menu as a collapsible action layout) is expanded and collapsed
// by the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** expandActionView: shows the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** collapseActionView: hides the item's action view again. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
