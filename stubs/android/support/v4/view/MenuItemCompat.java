// Stand-in for the support library's MenuItemCompat: the refresh item's action view (a spinner,
// declared in the menu as a collapsible action layout) is expanded and collapsed by the framework
// MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
